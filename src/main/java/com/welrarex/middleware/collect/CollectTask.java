/*
 * Runnable that uploads stored records through the FeatureDatabase singleton when run.
 */
package com.welrarex.middleware.collect;

import com.welrarex.middleware.database.FeatureDatabase;

public class CollectTask implements Runnable {
    @Override
    public void run() {
        FeatureDatabase.getInstance().uploadRecord();
    }
}
