/*
 * Extends the knn ProgressListener so one object can serve the index as well as the middleware.
 * The default updateProgress forwards each index report unchanged, e.g. (300, 1000) arrives as
 * notifyLearnProgress(300, 1000).
 */
package com.welrarex.middleware.callback;

import com.github.jelmerk.knn.ProgressListener;

/**
 * Progress of the three long jobs. The index's bulk add reports through updateProgress, which is
 * the learning (indexing) progress.
 */
public interface MiddlewareCallback extends ProgressListener {

    void notifyLearnProgress(int workDone, int max);

    void notifyUpgradeProgress(int workDone, int max);

    void notifyInitialProgress(int workDone, int max);

    @Override
    default void updateProgress(int workDone, int max) {
        notifyLearnProgress(workDone, max);
    }
}
