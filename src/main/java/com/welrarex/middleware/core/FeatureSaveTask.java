/*
 * Stores one captured sample as a PNG under path/sku, using the current time in milliseconds as
 * the file name. If learn is set and features is non-null, the vector is written as comma-joined
 * text to the feature database and added to the in-memory searcher under the returned row id. The
 * photo is then saved and, if upload is set, uploaded. If learn is off, the photo is saved and
 * uploaded only when upload is set, with a CacheFileCleaner built on the file name passed along.
 * All setters should be called before run, because run is the only reader of the fields.
 */
package com.welrarex.middleware.core;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.FeatureItem;
import com.welrarex.middleware.database.FeatureDatabase;
import com.welrarex.middleware.callback.CacheFileCleaner;
import com.welrarex.middleware.request.ImageUploader;
import com.welrarex.middleware.utils.FileUtils;

import java.io.File;

class FeatureSaveTask implements Runnable {
    private float[] features;
    private String sku;
    private String path;
    private boolean upload;
    private boolean learn;

    public void setFeatures(float[] features) {
        this.features = features;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    public void setLearn(boolean learn) {
        this.learn = learn;
    }

    @Override
    public void run() {
        long currentTime = System.currentTimeMillis();

        // The cast throws ClassCastException if the registered instance is not a MiddlewareImpl.
        MiddlewareImpl impl = (MiddlewareImpl) Middleware.getInstance();
        FeatureSearcher featureSearch = impl.getFeatureStore();

        String savePath = new File(path, sku).getPath();
        // For example, path "/data", sku "A1" and time 1000 give the directory "/data/A1" and the
        // file "/data/A1/1000.png".
        String fileName = new File(savePath, currentTime + ".png").getPath();

        FileUtils.createDirectory(savePath);

        if (learn) {
            if (features != null) {
                // The commas go only between elements, so {0.5f, 1.0f} becomes "0.5,1.0".
                StringBuilder sBuilder = new StringBuilder();
                for (int i = 0; i < features.length; i++) {
                    if (i > 0) {
                        sBuilder.append(",");
                    }
                    sBuilder.append(features[i]);
                }

                long rid = FeatureDatabase.getInstance().addFeature(sku, fileName, sBuilder.toString(), 0.0F);
                // The database row id, turned into a string, becomes the item's id in the
                // searcher, which links the two stores.
                featureSearch.addFeature(new FeatureItem(sku, features, String.valueOf(rid)), false);
                impl.savePhoto(fileName);
                if (upload) {
                    ImageUploader.upload(sku, impl.getDeviceSerial(), fileName, false);
                }
                LogcatManager.getInstance().printLogcat("update path=%s, time = %dms", fileName, System.currentTimeMillis() - currentTime);
            } else {
                LogcatManager.getInstance().printLogcat("update fail, feature illegal");
            }
        } else {
            if (upload) {
                impl.savePhoto(fileName);
                ImageUploader.upload(sku, impl.getDeviceSerial(), fileName, false, new CacheFileCleaner(fileName));
            }
        }
    }
}
