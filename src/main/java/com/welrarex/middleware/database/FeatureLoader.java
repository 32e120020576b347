/*
 * Builds a FeatureInfo from the database in pages of 500, reporting after each page how many of
 * the total features are loaded.
 */
package com.welrarex.middleware.database;

import com.welrarex.middleware.bean.FeatureInfo;
import com.welrarex.middleware.callback.MiddlewareCallback;

/**
 * Reads every stored feature page by page. Initial loading fills the first half of the progress.
 */
public class FeatureLoader {

    private static final int PAGE_SIZE = 500;

    public FeatureInfo load(MiddlewareCallback callback) {
        FeatureInfo featureInfo = new FeatureInfo();
        FeatureDatabase database = FeatureDatabase.getInstance();
        int total = database.getFeatureCount();
        // E.g. a total of 1200 reads at offsets 0, 500 and 1000 and reports 500, 1000 and 1200 of
        // 1200; a total of 0 reports nothing.
        for (int offset = 0; offset < total; offset += PAGE_SIZE) {
            database.loadFeatures(featureInfo, PAGE_SIZE, offset);
            callback.notifyInitialProgress(Math.min(offset + PAGE_SIZE, total), total);
        }
        return featureInfo;
    }
}
