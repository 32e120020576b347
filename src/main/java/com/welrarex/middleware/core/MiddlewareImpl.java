/*
 * Ties device activation, a native recognition engine, an in-memory feature searcher, a feature
 * database and the camera together behind the Middleware API. The constructor works out the device
 * serial from stored preferences and MAC addresses, opens the camera and creates the Activator.
 * Activation results pass through activationCallback into initialize, which loads the model and
 * feature index on a background pool and reports a code to every registered event callback through
 * notifyInitResult. Once engine and featureStore are ready, recognize grabs a camera frame,
 * extracts a feature and searches the store, and update then records the SKU the caller confirms
 * and may queue a FeatureSaveTask. Learning from a picture or bitmap writes a PNG under
 * middleware_picture/<sku>, a database row and a store entry, and packFile and unpack move those
 * pictures between devices as a zip.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.google.gson.reflect.TypeToken;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.FeatureItem;
import com.welrarex.middleware.callback.MiddlewareCallback;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.collect.CollectTask;
import com.welrarex.middleware.database.FeatureDatabase;
import com.welrarex.middleware.manager.DownloadManager;
import com.welrarex.middleware.preferences.AppPreferences;
import com.welrarex.middleware.request.ImageUploader;
import com.welrarex.middleware.utils.DeviceUtils;
import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middleware.utils.SystemInfoUtils;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;
import com.welrarex.middleware.utils.ZipUtils;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class MiddlewareImpl extends Middleware
        implements MiddlewareCallback {

    /**
     * One scheduler thread shared by every instance; in this class it only runs the periodic
     * CollectTask scheduled by notifyInitResult.
     */
    private static final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1);
    /**
     * The periodic CollectTask; each init result replaces it, so only one runs.
     */
    private static ScheduledFuture<?> collectTask;
    /**
     * How long accurate recognition waits for a steady frame before it takes the latest one.
     */
    private static final long ACCURATE_WAIT_MS = 3000;

    /**
     * Built at the end of the constructor with the resolved serial, and given activationCallback
     * so that activation results drive initialize.
     */
    private final Activator activationManager;

    /**
     * Turns an activation result code into either initialize or an init report. Code 0 stores both
     * MACs and the serial, so later constructions can recover this serial, and then initializes.
     * Codes 2, 3 and 4 fall back on the engine's stored expiry time. Every other code goes
     * straight to notifyInitResult unchanged.
     */
    private final Activator.ActivatorCallback activationCallback =
            new ActivationListener() {
                @Override
                public void onActivationResult(int err_code) {
                    Log.e("Middleware", "err_code = " + err_code);
                    switch (err_code) {
                        case 0:
                            // 激活成功
                            // 存储蓝牙Mac地址
                            AppPreferences.putString("BLUETOOTH_MAC",
                                    DeviceUtils.getBluetoothMac(context));
                            // 存储WLAN Mac地址
                            AppPreferences.putString("WLAN0_MAC",
                                    DeviceUtils.getWlanMac());
                            // 存储激活的序列号
                            AppPreferences.putString("ACTIVATION_SERIAL", deviceSerial);
                            initialize();
                            break;
                        case 2:
                        case 3:
                        case 4:
                            // An expiry of 0 means no usable stored expiry, so the activation code
                            // itself is reported. Otherwise code 3 with an expiry still in the
                            // future initializes anyway, while a past expiry is reported as 1.
                            long expireTime = OSNN.getExpireTime();
                            if (expireTime == 0) {
                                notifyInitResult(err_code);
                            } else {
                                if (System.currentTimeMillis() > expireTime) {
                                    // 过期
                                    notifyInitResult(1);
                                } else {
                                    initialize();
                                }
                            }
                            break;
                        default:
                            notifyInitResult(err_code);
                            break;
                    }
                }
            };

    /**
     * What Activator reports an activation or device request with.
     */
    public interface ActivationListener extends Activator.ActivatorCallback {
        void onActivationResult(int err_code);
    }

    /**
     * What ModelManager reports a model download with.
     */
    public interface ModelUpdateCallback extends ModelManager.ModelListener {
        void onModelUpdate(boolean success, String fileName, int code);
    }

    /**
     * Taken from the config; used for the external files directory, the camera and the MAC
     * lookups.
     */
    private final Context context;
    /**
     * Resolved once in the constructor. It is passed to the Activator, stored as ACTIVATION_SERIAL
     * and sent with every uploaded picture.
     */
    private final String deviceSerial;
    /**
     * A CopyOnWriteArraySet lets callbacks be added or removed while a background task is looping
     * over them to notify them. Adding the same callback twice keeps one entry.
     */
    private final Set<MiddlewareEventCallback> callbacks =
            new CopyOnWriteArraySet<>();

    /**
     * Holds the loaded feature index. isLoaded() on it, together with a non-null engine, is the
     * readiness test used by most public methods.
     */
    private final FeatureSearcher featureStore = new FeatureSearcher();

    /**
     * Stays null until the background part of initialize assigns it. It is set back to null when
     * model init or index loading fails, and on release.
     */
    private OSNN engine;
    /**
     * SKUs returned by the last recognize call that got a feature. update reads this list to count
     * hits and decide on learning, and getResults copies it.
     */
    private final List<String> recognizedSkus = new ArrayList<>();

    /**
     * Order matters here: logging and preferences are set up first, because the serial, the camera
     * settings and the Activator all read preferences.
     */
    public MiddlewareImpl(MiddlewareConfig middlewareConfig) {
        this.context = middlewareConfig.context;
        LogcatManager.getInstance().init(context);
        LogcatManager.getInstance().setSaveToFile(true);
        LogcatManager.getInstance()
                .printLogcat("====== Middleware =======");

        AppPreferences.init(context, middlewareConfig.preferenceName);
        String serial;
        // The serial is either the bare device id or the id with the configured prefix. Which one
        // is used depends on DeviceUtils and the engine's stored expiry time.
        if (DeviceUtils.shouldUseOldSerial(context,
                OSNN.getExpireTime())) {
            serial = SystemInfoUtils.getDeviceId();
        } else {
            serial = middlewareConfig.serialPrefix + SystemInfoUtils.getDeviceId();
        }
        // Because the stored serial is read with the computed serial as its default, a first run
        // with nothing stored skips this block. If a different serial was stored earlier and
        // either the Bluetooth or the WLAN MAC matches the stored one, the earlier serial is kept.
        // Example: stored serial "A", computed "B", Bluetooth MAC unchanged, so serial becomes
        // "A".
        if (!serial.equals(AppPreferences.getString("ACTIVATION_SERIAL", serial))) {
            // 检查蓝牙Mac和WLAN是否一致, 一致则将之前存储的ActivationSerial赋值给serial
            String bluetoothMac = DeviceUtils.getBluetoothMac(context);
            String wlan0Mac = DeviceUtils.getWlanMac();
            if (bluetoothMac != null &&
                    TextUtils.equals(bluetoothMac,
                            AppPreferences.getString("BLUETOOTH_MAC"))) {
                serial = AppPreferences.getString("ACTIVATION_SERIAL");

            } else if (wlan0Mac != null &&
                    TextUtils.equals(wlan0Mac,
                            AppPreferences.getString("WLAN0_MAC"))) {
                serial = AppPreferences.getString("ACTIVATION_SERIAL");
            }
        }
        this.deviceSerial = serial;
        Log.e("Middleware", serial);

        DownloadManager.init(context);
        FeatureDatabase.init(context);
        // Root folder for learned pictures; each SKU later gets its own subfolder here.
        FileUtils.createDirectory(new File(context.getExternalFilesDir(null), "middleware_picture").getPath());

        // The camera rule, brightness and USB vendor and product ids come from preferences. Ids of
        // -1 mean that no USB device has been picked through setCameraDevice.
        CameraManager.getInstance()
                .setRule(CameraManager.SelectionRule.from(
                        AppPreferences.getInt("CAMERA_TYPE",
                                CameraManager.SelectionRule.AUTO.value)));
        CameraManager.getInstance().setBrightness(AppPreferences.getInt("BRIGHTNESS", 50));
        CameraManager.getInstance().open(context,
                AppPreferences.getInt("CAMERA_VID", -1),
                AppPreferences.getInt("CAMERA_PID", -1));

        // The config's callback is registered before the Activator exists, so it can receive the
        // first onInit. A null callback is ignored.
        addMiddlewareEventCallback(middlewareConfig.eventCallback);
        activationManager = new Activator(middlewareConfig.context, serial,
                middlewareConfig.activationKey, middlewareConfig.serialPrefix);
        activationManager.setCallback(activationCallback);
    }

    /**
     * Reports 6 below SDK 21 and 1 once expired. The first run loads the model and index on the
     * core pool and reports 0, 8 when engine.init fails, or 5 when the index fails to load. In
     * those last two cases engine is reset to null, so the next call loads again. Once engine
     * exists, only the index is checked or reloaded, reporting 0 or 9.
     */
    void initialize() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            notifyInitResult(6);
            return;
        }

        boolean expire = System.currentTimeMillis() > OSNN.getExpireTime();

        LogcatManager.getInstance().printLogcat("init > expire = %s", expire);

        if (expire) {
            notifyInitResult(1);
            return;
        }

        // onBeginLoadFeature is sent on the calling thread before the background load starts. The
        // load itself only happens while engine is still null.
        if (engine == null) {
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onBeginLoadFeature();
            }

            ThreadPoolExecutorUtils.executeOnCore(() -> {
                engine = new OSNN();
                // updateModel runs before getModelPath, so engine.init receives the path that
                // ModelManager ends up with.
                ModelManager.getInstance().updateModel(context);
                int ret = engine.init(
                        ModelManager.getInstance().getModelPath());

                if (ret != 0) {
                    engine = null;
                    notifyInitResult(8);
                    return;
                }
                // 将蓝牙Mac和WLAN保存下来
                AppPreferences.putString("BLUETOOTH_MAC", DeviceUtils.getBluetoothMac(context));
                AppPreferences.putString("WLAN0_MAC", DeviceUtils.getWlanMac());
                // 存储激活的序列号
                AppPreferences.putString("ACTIVATION_SERIAL", deviceSerial);

                // Read before loadIndex and passed as its first argument. batchLearn passes true
                // in the same place, to rebuild the index.
                boolean isModelUpgrade =
                        ModelManager.getInstance().needsUpdate();
                // The saved crop area is applied here because engine now exists; before this point
                // setCorpArea could only store it.
                setCorpArea(CropArea.parse(AppPreferences.getString("CROP")));

                featureStore.init(context);
                boolean loaded =
                        featureStore.loadIndex(isModelUpgrade, 0, this);

                if (loaded) {
                    // The model version is saved only after the index loads. After a failed load
                    // the next initialize still sees the upgrade.
                    ModelManager.getInstance().saveVersion();
                    // 模型更新后激活一次
                    if (isModelUpgrade) {
                        activationManager.requestToken();
                    }
                    notifyInitResult(0);
                } else {
                    engine = null;
                    notifyInitResult(5);
                }
            });
        } else {
            // Because of the short-circuit, loadIndex runs only when the index is not already
            // loaded. Its second argument of 0 is the same mode that batchLearn uses.
            if (featureStore.isLoaded() || featureStore.loadIndex(false, 0, this)) {
                notifyInitResult(0);
            } else {
                notifyInitResult(9);
            }
        }
    }


    /**
     * Runs for every init result, success or failure. It cancels any earlier CollectTask with
     * cancel(false), which lets a run in progress finish, then starts a new one right away that
     * repeats every 30 minutes. Each callback is wrapped in its own try, so one callback that
     * throws does not stop the rest.
     */
    void notifyInitResult(int code) {
        LogcatManager.getInstance()
                .printLogcat("InitCallback code = %d", code);
        if (collectTask != null) {
            collectTask.cancel(false);
        }
        collectTask = scheduler.scheduleAtFixedRate(new CollectTask(),
                0, 30, TimeUnit.MINUTES);
        for (MiddlewareEventCallback callback : callbacks) {
            try {
                callback.onInit(code);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LogcatManager.getInstance().printMiddlewareInfo(getMiddlewareInfo());
    }

    public Context getContext() {
        return context;
    }

    /**
     * Synchronized, so recognize and revoke on the same instance never overlap. Returns null when
     * the engine or the camera is not ready; otherwise it returns an array, which is empty when
     * nothing is found. With a null config the defaults are top 5, stop true and a single frame.
     */
    @Override
    public synchronized String[] recognize(RecognizeConfig config) {

        if (engine == null) {
            LogcatManager.getInstance().printLogcat("算法未激活");
            return null;
        }
        if (!CameraManager.getInstance().isOpen()) {
            LogcatManager.getInstance().printLogcat("摄像头未开启");
            return null;
        }
        long start = System.currentTimeMillis();
        int topK = 5;
        boolean stop = true;
        boolean accurate = false;
        if (config != null) {
            topK = config.getTop_k();
            stop = config.isSv();
            accurate = config.isAccurate();
        }

        byte[] raw;
        // Polls frames until opticalFlow returns true for two frames in a row. A false frame
        // resets the count and waits 40 ms. After ACCURATE_WAIT_MS the latest frame is taken.
        if (accurate) {
            int opticalFlow = 0;
            do {
                raw = CameraManager.getInstance().getByteBuffer();
                if (engine.opticalFlow(raw)) {
                    opticalFlow++;
                } else {
                    opticalFlow = 0;
                    ThreadPoolExecutorUtils.sleep(40);
                }
            } while (opticalFlow < 2 && System.currentTimeMillis() - start < ACCURATE_WAIT_MS);
            // The optical-flow state is reset after each accurate capture, so the next call starts
            // counting from zero.
            engine.resetOpticalFlow();
        } else {
            raw = CameraManager.getInstance().getByteBuffer();
        }

        // Frames are taken as 640x480. The same size is required by learnBitmap and used as the
        // crop bounds in setCorpArea.
        int ret = engine.getFeature(raw, 640, 480);

        LogcatManager.getInstance().printLogcat(
                "get feature ret = %d, time=%dms",
                ret, (System.currentTimeMillis() - start));

        String[] skuList = null;

        // Return code 0 means a feature is cached and can be searched. Code 2 asks the camera to
        // reconnect. Any other code returns an empty array and leaves recognizedSkus as it was.
        if (ret == 0) {
            float[] feature = engine.getCache();
            List<String> skus = null;
            // Cleared only on this path, so a failed frame leaves the previous results for update
            // and getResults.
            recognizedSkus.clear();
            if (feature != null) {
                skus = featureStore.search(feature, stop);
            }

            if (skus != null && !skus.isEmpty()) {
                // Results are cut to topK. Example: topK 5 with 8 matches gives 5 SKUs; topK 3
                // with 2 matches gives 2.
                int len = Math.min(topK, skus.size());
                skuList = new String[len];

                for (int i = 0; i < len; i++) {
                    skuList[i] = skus.get(i);
                    recognizedSkus.add(skuList[i]);
                }

            }
        } else if (ret == 2) {
            CameraManager.getInstance().reconnect();
        }
        LogcatManager.getInstance().printLogcat(
                "search time : %dms", (System.currentTimeMillis() - start));

        return skuList == null ? new String[0] : skuList;
    }

    @Override
    public String[] getResults() {
        // Returns a new array built from the last successful search, empty before any search.
        return recognizedSkus.toArray(new String[0]);
    }

    @Override
    public boolean saveRecognizedPicture(String path) {
        // Saving needs a cached feature, which recognize leaves after a frame has been processed.
        if (engine != null && engine.getCache() != null) {
            return savePhoto(path);
        }
        return false;
    }

    /**
     * TRC and TSRC are running counters that update increments in preferences.
     */
    public int getTotalRecognizeCount() {
        return AppPreferences.getInt("TRC");
    }

    public int getTotalSkuRecognizeCount() {
        return AppPreferences.getInt("TSRC");
    }

    /**
     * Called with the SKU the user confirmed after recognize. It does nothing until the engine and
     * the index are ready, and it ignores an empty SKU.
     */
    @Override
    public void update(String result) {

        if (engine == null || !featureStore.isLoaded()) {
            LogcatManager.getInstance().printLogcat("update fail");
            return;
        }

        if (TextUtils.isEmpty(result)) {
            return;
        }

        // TRC counts confirmations of any SKU the store knows. TSRC counts only those that were
        // among the last recognize results.
        if (featureStore.containsSku(result)) {
            AppPreferences
                    .putLong("TRC", getTotalRecognizeCount() + 1);
            FeatureDatabase.getInstance().recordUsage();
        }

        if (recognizedSkus.contains(result)) {
            AppPreferences
                    .putLong("TSRC", getTotalSkuRecognizeCount() + 1);
            FeatureDatabase.getInstance().recordSuccess();
        }

        int index = recognizedSkus.indexOf(result);
        // Hard cases are collected only when there were at least two candidates and the confirmed
        // SKU was one of them.
        if (recognizedSkus.size() >= 2 && index >= 0) {
            featureStore.collectHardCases(result);
        }

        boolean needUpload =
                ModelManager.getInstance()
                        .isModelOptimizing();

        // 以下情形禁止学习
        // 1.该sku是首选项而且采集达到标准
        boolean learn =
                !(recognizedSkus.indexOf(result) == 0
                        && !featureStore.hasCapacity(result));

        // With neither learning nor uploading there is nothing left to do.
        if (!learn && !needUpload) {
            LogcatManager.getInstance().printLogcat("!update & !learn sku=%s", result);
            return;
        }

        LogcatManager.getInstance().printLogcat("update sku=%s", result);
        FeatureSaveTask runnable = new FeatureSaveTask();
        runnable.setUpload(needUpload);
        runnable.setLearn(learn);
        // Cached engine features are attached only when learning; an upload-only task gets null.
        runnable.setFeatures(learn ? getCachedFeature() : null);
        runnable.setPath(context.getExternalFilesDir(null).getPath()
                + "/" + "middleware_picture");
        runnable.setSku(result);
        ThreadPoolExecutorUtils.executeOnCore(runnable);
    }

    @Override
    public Set<String> getSkuList() {
        // Returns null, not an empty set, while the index is not loaded.
        return featureStore.isLoaded() ? featureStore.getAllSkus() : null;
    }

    /**
     * Clears the store and reloads the index with the rebuild flag in mode 0 on the other pool.
     * onBatchLearn fires after loadIndex returns, whatever loadIndex returned.
     */
    @Override
    public void batchLearn() {
        if (engine == null || !featureStore.isLoaded()) return;

        ThreadPoolExecutorUtils.executeOnOther(() -> {
            if (featureStore.isLoaded()) {
                featureStore.clearAll();
            }

            featureStore.loadIndex(true, 0, this);
            for (MiddlewareEventCallback
                    callback : callbacks) {
                callback.onBatchLearn();
            }
        });

    }

    @Override
    public void batchLearnByPicture() {
        if (engine == null || !featureStore.isLoaded()) return;

        ThreadPoolExecutorUtils.executeOnOther(() -> {
            if (featureStore.isLoaded()) {
                featureStore.clearAll();
            }

            featureStore.loadIndex(true, 1, this);
            for (MiddlewareEventCallback
                    callback : callbacks) {
                callback.onBatchLearn();
            }
        });

    }


    /**
     * Extracts the feature first, so a picture the engine rejects leaves no files or rows behind.
     * Then it stores the rounded feature in the database and the store, copies the picture in and
     * uploads it. Returns false when not ready, when the SKU is empty or the file null, on
     * extraction failure, or when the SKU would escape the picture folder.
     */
    @Override
    public boolean learnPicture(String sku, File picture,
                                boolean bestOfBest) {

        if (engine == null || !featureStore.isLoaded()) return false;

        if (TextUtils.isEmpty(sku) || picture == null) return false;

        long time = System.currentTimeMillis();
        // The engine fills this buffer in place; 1024 is the feature length used everywhere in
        // this class.
        float[] feature = new float[1024];

        if (!extractFeature(feature, picture.getPath())) {
            LogcatManager.getInstance().printLogcat("learn fail");
            return false;
        }

        File pictureDir = new File(context.getExternalFilesDir(null).getPath()
                + "/" + "middleware_picture");
        File skuDir = new File(pictureDir, sku);
        // An SKU such as "../x" resolves outside middleware_picture and is rejected here before
        // any directory is created.
        if (!isInsideDirectory(pictureDir, skuDir)) {
            LogcatManager.getInstance().printLogcat("learn fail");
            return false;
        }
        String skuPath = skuDir.getPath();
        // Named by the current millisecond time, with "_HQ" added for a best-of-best picture, for
        // example 1700000000000_HQ.png.
        String picturePath = new File(skuPath, String.format("%d%s.png",
                time, bestOfBest ? "_HQ" : "")).getPath();
        FileUtils.createDirectory(skuPath);

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < feature.length; i++) {
            if (i > 0) {
                builder.append(",");
            }
            // Each value is rounded to six decimals, for example 0.12345678 becomes 0.123457. The
            // database text and the in-memory item therefore hold the same numbers.
            feature[i] = Math.round(feature[i] * 1000000f) / 1000000f;
            builder.append(feature[i]);
        }

        // A score of 1.0 marks a best-of-best picture and 0.0 any other. The returned row id
        // becomes the item id in the store.
        long rid = FeatureDatabase.getInstance().addFeature(
                sku, picturePath, builder.toString(),
                bestOfBest ? 1.0f : 0.0f);

        // 存储到内存中
        FeatureItem item = new FeatureItem(sku,
                feature, String.valueOf(rid));
        featureStore.addFeature(item, bestOfBest);

        // The picture is copied only after the row exists, to the path that was stored in that
        // row.
        FileUtils.copyFile(picture.getPath(), picturePath);
        ImageUploader.upload(sku, getDeviceSerial(),
                picturePath, true);

        LogcatManager.getInstance()
                .printLogcat("update path=%s, time = %dms",
                        picturePath, System.currentTimeMillis() - time);
        return true;
    }

    /**
     * Unlike learnPicture, the bitmap is saved first and the feature is read from the saved file.
     * That file is deleted if extraction fails.
     */
    @Override
    public boolean learnBitmap(String sku, Bitmap bitmap,
                               boolean best) {

        if (engine == null || !featureStore.isLoaded()) return false;
        if (TextUtils.isEmpty(sku) || bitmap == null || bitmap.isRecycled())
            return false;

        // Only 640x480 bitmaps are accepted, which is the frame size recognize uses.
        if (bitmap.isRecycled()
                || bitmap.getWidth() != 640
                || bitmap.getHeight() != 480) {
            return false;
        }

        float[] feature = new float[1024];

        File pictureDir = new File(context.getExternalFilesDir(null).getPath()
                + "/" + "middleware_picture");
        File skuDir = new File(pictureDir, sku);
        if (!isInsideDirectory(pictureDir, skuDir)) {
            return false;
        }
        String skuPath = skuDir.getPath();
        String picturePath = new File(skuPath, String.format("%d%s.png",
                System.currentTimeMillis(), best ? "_HQ" : "")).getPath();
        FileUtils.createDirectory(skuPath);
        FileUtils.saveBitmap(bitmap, picturePath);

        if (!extractFeature(feature, picturePath)) {
            FileUtils.deleteFile(picturePath);
            return false;
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < feature.length; i++) {
            if (i > 0) {
                builder.append(",");
            }
            feature[i] = Math.round(feature[i] * 1000000f) / 1000000f;
            builder.append(feature[i]);
        }

        long rid = FeatureDatabase.getInstance().addFeature(
                sku, picturePath, builder.toString(), best ? 1.0f : 0.0f);

        // 存储到内存中
        FeatureItem item = new FeatureItem(sku,
                feature, String.valueOf(rid));
        featureStore.addFeature(item, best);

        ImageUploader.upload(sku, getDeviceSerial(), picturePath, true);

        return true;
    }

    @Override
    public void activationDevice(String code) {
        LogcatManager.getInstance()
                .printLogcat("activation device code = %s", code);
        // The result comes back through activationCallback and may lead into initialize.
        activationManager.activate(code, null);
    }

    @Override
    public void addMiddlewareEventCallback(MiddlewareEventCallback callback) {
        if (callback == null) return;
        callbacks.add(callback);
    }

    @Override
    public void removeMiddlewareEventCallback(MiddlewareEventCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public String getDeviceSerial() {
        return deviceSerial;
    }

    @Override
    public void setCameraBrightness(int brightness) {
        // Saved to preferences, which the constructor reads on the next start, and applied to the
        // open camera at once.
        AppPreferences.putLong("BRIGHTNESS", brightness);
        CameraManager.getInstance().setBrightness(brightness);
    }

    @Override
    public int getCameraBrightness() {
        return CameraManager.getInstance().getBrightness();
    }

    @Override
    public boolean setCameraSelectionRule(CameraManager.SelectionRule selectionRule) {
        // Nothing changes when the rule is already set. Otherwise the camera is closed and
        // reopened under the new rule with the stored USB ids.
        if (CameraManager.getInstance().getRule() != selectionRule) {
            AppPreferences.putLong("CAMERA_TYPE", selectionRule.value);
            CameraManager.getInstance().setRule(selectionRule);
            CameraManager.getInstance().close();
            CameraManager.getInstance().open(context,
                    AppPreferences.getInt("CAMERA_VID", -1),
                    AppPreferences.getInt("CAMERA_PID", -1));
            return true;
        }
        return false;
    }

    /**
     * A null device clears the stored ids, and that counts as a change only when both ids had been
     * set. Picking the device already stored changes nothing.
     */
    @Override
    public boolean setCameraDevice(UsbDevice usbDevice) {
        int cameraPid = AppPreferences.getInt("CAMERA_PID", -1);
        int cameraVid = AppPreferences.getInt("CAMERA_VID", -1);

        boolean changed;

        if (usbDevice == null) {
            AppPreferences.remove("CAMERA_PID");
            AppPreferences.remove("CAMERA_VID");
            changed = cameraPid != -1 && cameraVid != -1;
        } else {
            if (usbDevice.getVendorId() == cameraVid &&
                    usbDevice.getProductId() == cameraPid) {
                changed = false;
            } else {
                AppPreferences.putLong("CAMERA_PID", usbDevice.getProductId());
                AppPreferences.putLong("CAMERA_VID", usbDevice.getVendorId());
                changed = true;
            }
        }

        // Under the ANDROID rule the stored ids are still updated, but the camera is not reopened
        // and false is returned. Example: a new USB device under ANDROID returns false.
        changed &= CameraManager.getInstance()
                .getRule() != CameraManager.SelectionRule.ANDROID;

        Log.e("Middleware", "change = " + changed);

        if (changed) {
            CameraManager.getInstance().close();
            CameraManager.getInstance().open(context,
                    AppPreferences.getInt("CAMERA_VID", -1),
                    AppPreferences.getInt("CAMERA_PID", -1));
        }
        return changed;
    }

    @Override
    public void getDeviceExpireTime() {
        // Returns nothing itself; the request is handed to activationManager.
        activationManager.requestDeviceInfo(null);
    }

    @Override
    protected boolean isInitialized() {
        // Same readiness test as most methods: an engine exists and the index is loaded.
        return engine != null && featureStore.isLoaded();
    }

    /**
     * Dereferences engine directly; update, its only caller here, checks engine first.
     */
    float[] getCachedFeature() {
        return engine.getCache();
    }

    /**
     * The engine writes into feature and returns 0 on success.
     */
    boolean extractFeature(float[] feature, String picture) {
        return engine.getPhotoFeature(picture, feature) == 0;
    }

    public FeatureSearcher getFeatureStore() {
        return featureStore;
    }

    public boolean savePhoto(String path) {
        if (engine != null) {
            return engine.savePhoto(path);
        }
        return false;
    }

    /**
     * An empty SKU is ignored. Otherwise the SKU is removed from memory, the database and disk on
     * the core pool, so the call returns before the work is done.
     */
    @Override
    public void delete(final String sku) {
        if (!TextUtils.isEmpty(sku)) {
            ThreadPoolExecutorUtils.executeOnCore(new Runnable() {

                @Override
                public void run() {
                    // 删除内存缓存
                    featureStore.removeSku(sku);
                    // 删除数据库
                    FeatureDatabase.getInstance().removeByPlu(sku);
                    // 删除本地文件
                    File pictureDir = new File(context.getExternalFilesDir(null).getPath()
                            + "/" + "middleware_picture");
                    // The folder is deleted only when the SKU resolves inside middleware_picture,
                    // as in learnPicture.
                    if (isInsideDirectory(pictureDir, new File(pictureDir, sku))) {
                        FileUtils.deleteDirectory(context.getExternalFilesDir(null).getPath()
                                + "/" + "middleware_picture"
                                + "/" + sku);
                    }
                }
            });
        }
    }

    /**
     * The separator is appended to the base path, so a sibling such as middleware_picture2 fails
     * the prefix test. The base itself also fails, for example with an empty SKU. Any IOException
     * from canonicalising the paths gives false.
     */
    private static boolean isInsideDirectory(File base, File dir) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return dir.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean reviseSku(String newPlu, String oldPlu) {
        // False while the index is not loaded; otherwise renameSku decides.
        return featureStore.isLoaded()
                && featureStore.renameSku(newPlu, oldPlu);
    }

    /**
     * Null clears the saved area and resets a live engine to the full 640x480 frame. Without an
     * engine the area is only stored, and unchecked, to be applied by initialize. With an engine,
     * out-of-frame values return false and are not saved. Example: x 600, w 50 makes 650 > 640, so
     * false.
     */
    @Override
    public boolean setCorpArea(CropArea corpArea) {
        if (corpArea == null) {
            LogcatManager.getInstance().printLogcat("set corp area : null");
            AppPreferences.remove("CROP");
            if (engine != null) {
                return engine.setCropArea(0, 0, 640, 480);
            }
        } else {
            LogcatManager.getInstance()
                    .printLogcat("set corp area : %s", corpArea.toString());
            if (engine != null) {
                if (corpArea.getX() < 0
                        || corpArea.getY() < 0
                        || corpArea.getW() < 0
                        || corpArea.getH() < 0
                        || corpArea.getX() + corpArea.getW() > 640
                        || corpArea.getY() + corpArea.getH() > 480
                        || corpArea.getX() + corpArea.getW() < 0
                        || corpArea.getY() + corpArea.getH() < 0) {
                    return false;
                }
                AppPreferences.putString("CROP", corpArea.toString());
                return engine.setCropArea(corpArea.getX(),
                        corpArea.getY(),
                        corpArea.getW(),
                        corpArea.getH());
            } else {
                AppPreferences.putString("CROP", corpArea.toString());
            }
        }
        return true;
    }

    @Override
    public CropArea getCorpArea() {
        LogcatManager.getInstance().printLogcat("get corp area");
        return CropArea.parse(AppPreferences.getString("CROP"));
    }

    @Override
    public MiddlewareInfo getMiddlewareInfo() {
        MiddlewareInfo info = new MiddlewareInfo();
        // The reported version is the fixed value 8; the feature count comes from the in-memory
        // store.
        info.setVer(String.valueOf(8));
        info.setExpireTime(OSNN.getExpireTime());
        info.setDeviceSerial(deviceSerial);
        info.setSdk(String.valueOf(Build.VERSION.SDK_INT));
        info.setCpuArch(SystemInfoUtils.getSupportedAbis());
        info.setFirmware(Build.DISPLAY);
        info.setFeatureCount(String.valueOf(featureStore.getFeatureCount()));
        return info;
    }

    @Override
    public synchronized boolean revoke(String sku) {
        // Synchronized with recognize; returns false while the index is not loaded.
        if (featureStore.isLoaded()) {
            return featureStore.deleteFeature(sku);
        }
        return false;
    }

    @Override
    public void unbind() {
    }

    @Override
    public void complete() {
        if (engine != null) {
            engine.recycle();
        }
    }

    @Override
    public Bitmap snapshot() {
        return CameraManager.getInstance().snapshot();
    }

    @Override
    public Map<String, Boolean> getDistinctMap() {
        return FeatureDatabase.getInstance().getFileScoreMap();
    }

    @Override
    public String getModelVersion() {
        // A stored -1 means no version has been recorded, and it is reported as an empty string.
        int version = AppPreferences.getInt("MODEL_LATEST_VERSION", -1);
        return version == -1 ? "" : String.valueOf(version);
    }

    @Override
    public boolean snapshot(Bitmap des) {
        return CameraManager.getInstance().snapshot(des);
    }

    @Override
    public void setPreviewDisplay(Surface surfaceView) {
        CameraManager.getInstance().setPreviewDisplay(surfaceView);
    }

    @Override
    public boolean isCameraOpen() {
        return CameraManager.getInstance().isOpen();
    }

    @Override
    public boolean upgradeModel() {
        // The listener is set before the download starts, so its result reaches
        // modelUpgradeListener.
        if (isInitialized()) {
            ModelManager.getInstance().setListener(modelUpgradeListener);
            return ModelManager.getInstance().startDownloadIfNeeded(context);
        }
        return false;
    }

    @Override
    public void clearFeature() {
        // The store is cleared only when loaded, but the database is always cleared;
        // onClearFeature fires afterwards on the core pool.
        ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
            @Override
            public void run() {
                LogcatManager.getInstance()
                        .printLogcat("start clear feature");
                if (featureStore.isLoaded()) {
                    featureStore.clearAll();
                }
                FeatureDatabase.getInstance().clearAll();
                LogcatManager.getInstance()
                        .printLogcat("clear feature finish");
                for (MiddlewareEventCallback callback : callbacks) {
                    callback.onClearFeature();
                }
            }
        });
    }

    /**
     * Returns null when not ready, when the store is empty or when zipping throws. The zip, named
     * by the current millisecond time, holds distinctMap.txt and the picture folder. The map file
     * is deleted after zipping.
     */
    @Override
    public File packFile() {
        if (!Middleware.isReady()) return null;
        if (featureStore.getFeatureCount() == 0) return null;

        try {
            File destination = new File(context.getExternalFilesDir(null),
                    System.currentTimeMillis() + ".zip");

            File map = new File(context.getExternalFilesDir(null),
                    "distinctMap.txt");

            SystemInfoUtils.writeFile(map, JsonUtil.toJson(getDistinctMap()));

            ZipUtils.zip(Arrays.asList(map,
                    context.getExternalFilesDir("middleware_picture")), destination);

            map.delete();
            return destination;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns -1 when not ready, -2 for a missing file, -3 when unzipping fails, and otherwise the
     * number of pictures learned.
     */
    @Override
    public int unpack(File destination) {
        if (!Middleware.isReady()) return -1;
        if (destination == null || !destination.exists())
            return -2;

        File target = new File(context.getExternalFilesDir(null),
                String.valueOf(System.currentTimeMillis()));
        FileUtils.createDirectory(context.getExternalFilesDir("middleware_picture").getPath());
        try {
            ZipUtils.unzip(destination, target);
        } catch (IOException e) {
            e.printStackTrace();
            return -3;
        }

        File map = new File(target, "distinctMap.txt");
        Map<String, Boolean> maps = null;

        if (map.exists()) {
            String json = SystemInfoUtils.readFileText(map);
            if (!TextUtils.isEmpty(json)) {
                Type type = new TypeToken<Map<String, Boolean>>() {
                }.getType();
                // Keys are picture file names; a true value makes that picture best-of-best when
                // it is learned.
                maps = JsonUtil.fromJson(json, type);
            }
        }

        int num = 0;

        // The archive is expected to hold middleware_picture/<sku>/<picture>, the layout packFile
        // writes.
        File pictureRoot = new File(target, "middleware_picture");
        File[] skuDirs = pictureRoot.listFiles();

        if (skuDirs != null) {
            for (File dir : skuDirs) {
                File[] images = dir.listFiles();
                if (images != null) {
                    for (File image : images) {
                        String sku = dir.getName();
                        boolean storeToCache = maps != null &&
                                Boolean.TRUE.equals(maps.get(image.getName()));
                        // Each picture goes through learnPicture, which copies it into the local
                        // store. Example: 3 pictures with one rejected gives 2.
                        if (learnPicture(sku, image, storeToCache)) {
                            ++num;
                        }
                    }
                }
            }
        }

        // The unzipped folder is removed after learning, since every accepted picture was copied
        // elsewhere.
        FileUtils.delete(target);
        return num;
    }

    /**
     * On success the engine is reinitialised from the downloaded file, the index is rebuilt
     * through batchLearn and the server's version is stored. Callbacks get onUpgradeModel after a
     * failure as well.
     */
    private final ModelManager.ModelListener modelUpgradeListener = new ModelUpdateCallback() {
        @Override
        public void onModelUpdate(boolean success, String fileName, int code) {
            if (success) {
                engine.init(fileName);
                batchLearn();
                AppPreferences.putLong("MODEL_VERSION",
                        ModelManager.getInstance().getServerInfo().version);
            }

            for (MiddlewareEventCallback callback : callbacks) {
                callback.onUpgradeModel(success, code);
            }
        }
    };

    /**
     * Engine teardown and the null reset come first, so readiness checks fail before the camera is
     * released.
     */
    @Override
    public void release() {
        if (engine != null) {
            engine.unInit();
            engine = null;
        }
        LogcatManager.getInstance().saveLogcat();
        if (CameraManager.getInstance().isOpen()) {
            CameraManager.getInstance().release();
        }
        super.release();
    }

    @Override
    public void notifyLearnProgress(int workDone, int max) {
        for (MiddlewareEventCallback callback : callbacks) {
            // Learning progress fills the upper half of the bar, from 50 to 100. Example: 5 of 10
            // gives 75.
            int percent = (int) (workDone * 1.0f / max * 50.0f + 50.0f);
            callback.onLoadProgressChange(Math.min(percent, 100), MiddlewareEventCallback.PROGRESS_LOAD);
        }
    }

    /**
     * Upgrade progress uses the full 0 to 100 range, reported as PROGRESS_LEARN.
     */
    @Override
    public void notifyUpgradeProgress(int workDone, int max) {
        for (MiddlewareEventCallback callback : callbacks) {
            // Example: 3 of 4 gives 75, capped at 100.
            float percent = workDone * 1.0f / max * 100.0f;
            callback.onLoadProgressChange(Math.min((int) percent, 100), MiddlewareEventCallback.PROGRESS_LEARN);
        }
    }

    @Override
    public void notifyInitialProgress(int workDone, int max) {
        for (MiddlewareEventCallback callback : callbacks) {
            // Initial loading fills the lower half, from 0 to 50. Example: 5 of 10 gives 25, and
            // the cap keeps it at or below 50.
            float percent = workDone * 1.0f / max * 50.0f;
            callback.onLoadProgressChange(Math.min((int) percent, 50), MiddlewareEventCallback.PROGRESS_LOAD);
        }
    }
}
