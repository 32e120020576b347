/*
 * Fronts the recognition engine for a host app: the static side keeps one current instance, and
 * MiddlewareImpl supplies the abstract methods. init builds a MiddlewareImpl from the config,
 * publishes it as the instance and only then starts the licence request, so getInstance can return
 * an object that is still starting; isReady is the check that it has finished. Calling init again
 * replaces the instance, and a later release on the older object leaves the newer one in place.
 */
package com.welrarex.middleware;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.view.Surface;

import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.core.MiddlewareImpl;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;

import java.io.File;
import java.util.Map;
import java.util.Set;

/**
 * The recognition middleware that a host app calls. {@link #init(MiddlewareConfig)} starts it;
 * the outcome reaches {@link MiddlewareEventCallback#onInit(int)}: 0 ready, 1 expired or
 * unlicensed, 2 token refused, 3 bad device reply, 4 network failure, 5 index failed, 6 SDK too
 * old, 7 activation refused, 8 engine init failed, 9 index reload failed.
 */
public abstract class Middleware {

    /**
     * Volatile so a thread that did not call init still sees the latest instance, or null, without
     * locking.
     */
    private static volatile Middleware instance;

    /**
     * What a host hands to {@link #init(MiddlewareConfig)}.
     */
    public static class MiddlewareConfig {
        /**
         * Public fields with no defaults: init hands the whole object to MiddlewareImpl, and
         * nothing in this class checks them for null.
         */
        public Context context;
        public String preferenceName;
        public String serialPrefix;
        public String activationKey;
        public MiddlewareEventCallback eventCallback;
    }

    /**
     * Creates the middleware, keeps it as the instance and asks the server for the device's
     * licence.
     */
    public static Middleware init(MiddlewareConfig config) {
        MiddlewareImpl middleware = new MiddlewareImpl(config);
        // Stored before getDeviceExpireTime is called, so anything that call triggers already
        // finds this object through getInstance.
        instance = middleware;
        middleware.getDeviceExpireTime();
        return middleware;
    }

    /**
     * Null before init and after release.
     */
    public static Middleware getInstance() {
        return instance;
    }

    public static boolean isReady() {
        // Read once into a local, so a release on another thread between the null test and
        // isInitialized cannot cause a NullPointerException.
        Middleware middleware = instance;
        return middleware != null && middleware.isInitialized();
    }

    public void release() {
        // Clears the reference only if it still points here; e.g. A = init(c1), B = init(c2), then
        // A.release() keeps B as the instance.
        if (instance == this) {
            instance = null;
        }
    }

    protected abstract boolean isInitialized();

    public abstract String[] recognize(RecognizeConfig config);

    public abstract String[] getResults();

    public abstract boolean saveRecognizedPicture(String path);

    public abstract void update(String result);

    public abstract Set<String> getSkuList();

    public abstract void batchLearn();

    public abstract void batchLearnByPicture();

    public abstract boolean learnPicture(String sku, File picture, boolean bestOfBest);

    public abstract boolean learnBitmap(String sku, Bitmap bitmap, boolean best);

    public abstract void activationDevice(String code);

    public abstract void addMiddlewareEventCallback(MiddlewareEventCallback callback);

    public abstract void removeMiddlewareEventCallback(MiddlewareEventCallback callback);

    public abstract String getDeviceSerial();

    public abstract void setCameraBrightness(int brightness);

    public abstract int getCameraBrightness();

    public abstract boolean setCameraSelectionRule(CameraManager.SelectionRule selectionRule);

    public abstract boolean setCameraDevice(UsbDevice usbDevice);

    public abstract void getDeviceExpireTime();

    public abstract void delete(String sku);

    public abstract boolean reviseSku(String newPlu, String oldPlu);

    public abstract boolean setCorpArea(CropArea corpArea);

    public abstract CropArea getCorpArea();

    public abstract MiddlewareInfo getMiddlewareInfo();

    public abstract boolean revoke(String sku);

    public abstract void unbind();

    public abstract void complete();

    public abstract Bitmap snapshot();

    public abstract boolean snapshot(Bitmap des);

    public abstract Map<String, Boolean> getDistinctMap();

    public abstract String getModelVersion();

    public abstract void setPreviewDisplay(Surface surface);

    public abstract boolean isCameraOpen();

    public abstract boolean upgradeModel();

    public abstract void clearFeature();

    public abstract File packFile();

    public abstract int unpack(File destination);
}
