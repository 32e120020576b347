/*
 * Defines a pluggable collector that is found by class name through reflection at runtime and
 * initialised with a Context before it is handed out. When no implementation class can be loaded
 * or built, callers get null.
 */
package com.welrarex.middleware.collect;

import android.content.Context;

import com.welrarex.middleware.bean.CollectBean;

import java.io.File;
import java.util.List;

public interface Collector {

    static Collector getCollector(Context context) {
        try {
            Class<?> clazz = Class.forName("com.welrarex.tmad.collect.CollectorImp");
            // newInstance needs a public no-argument constructor; any exception here, including
            // one thrown by init, makes the method return null.
            Collector collector = (Collector) clazz.newInstance();
            collector.init(context);
            return collector;
        } catch (Exception e) {
            // no implementation available at runtime
        }
        return null;
    }

    void init(Context context);

    File getRoot();

    void addTask(File pic, List<CollectBean> results);
}
