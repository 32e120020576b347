/*
 * Singleton that chooses the model file to use, saving the choice in AppPreferences under
 * MODEL_PATH and MODEL_LATEST_VERSION, and fetches newer models described by serverInfo.
 * applyDeviceResult fills serverInfo and two flags. updateModel keeps a saved newer model, reuses
 * a matching downloaded file, or falls back to the bundled asset. startDownloadIfNeeded either
 * reports an already downloaded file or starts a download whose result reaches the callback
 * registered in the constructor; both paths cast listener to MiddlewareImpl.ModelUpdateCallback,
 * so setListener must come first. needsUpdate compares the latest version with the one saveVersion
 * records.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.welrarex.middleware.BuildConfig;
import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.bean.ServerInfo;
import com.welrarex.middleware.manager.DownloadManager;
import com.welrarex.middleware.preferences.AppPreferences;
import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middleware.utils.SystemInfoUtils;

import java.io.File;

public class ModelManager {
    /**
     * Created on the first getInstance call.
     */
    private static ModelManager instance;
    private String modelPath;   //模型绝对路径
    private final DownloadManager.DownloadCallback downloadCallback;
    private final ServerInfo serverInfo = new ServerInfo();
    private ModelListener listener;

    private ModelManager() {
        // Reacts only to downloads tagged "MODEL". A download with a matching md5 saves the path
        // and version and reports success with code 0; an md5 mismatch reports code 11, and a
        // failed download reports code 10.
        downloadCallback = new DownloadManager.DownloadCallback() {
            @Override
            public void onDownloadFile(boolean success, String filePath, String suffix) {
                if (TextUtils.equals("MODEL", suffix)) {
                    int code;
                    if (success) {
                        String fileMd5 = SystemInfoUtils.getFileMd5ByPath(filePath);
                        if (TextUtils.equals(fileMd5, serverInfo.md5)) {
                            String oldModel = AppPreferences.getString("MODEL_PATH");
                            Log.e("ModelManager", "new model:" + filePath + ", old model:" + oldModel);
                            AppPreferences.putString("MODEL_PATH", filePath);
                            AppPreferences.putLong("MODEL_LATEST_VERSION", serverInfo.version);
                            ((MiddlewareImpl.ModelUpdateCallback) listener).onModelUpdate(true, filePath, 0);
                            return;
                        }
                        code = 11;
                        Log.e("ModelManager", "md5不匹配, fileMd5 : " + fileMd5 + ", serverMd5:" + serverInfo.md5);
                    } else {
                        code = 10;
                        Log.e("ModelManager", "下载失败");
                    }
                    ((MiddlewareImpl.ModelUpdateCallback) listener).onModelUpdate(false, null, code);
                }
            }

            @Override
            public void onEstimatedTimeChange(String suffix, long estimatedSeconds) {
            }
        };

        DownloadManager.getInstance().addDownloadCallback(downloadCallback);
    }

    public static ModelManager getInstance() {
        if (instance == null) {
            instance = new ModelManager();
        }
        return instance;
    }

    /**
     * When the saved path has the engine suffix and exists, it is kept only if its saved version
     * is newer than OSNN.version(); otherwise the server branch is skipped because of the else-if,
     * and the bundled asset is used. The downloaded file is tried only when the saved path is
     * unusable.
     */
    public void updateModel(Context context) {
        File file = new File(AppPreferences.getStringOrDefault("MODEL_PATH", ""));
        if (file.getName().contains(BuildConfig.engine.fileSuffix) && file.exists()) {
            if (AppPreferences.getIntOrDefault("MODEL_LATEST_VERSION", 0) > OSNN.version()) {
                modelPath = file.getPath();
                return;
            }
        } else if (!TextUtils.isEmpty(serverInfo.md5) && serverInfo.version > OSNN.version()) {
            // File is used here only to take the url's last path segment as the local name, so a
            // url ending in /x/model.bin gives model.bin.
            File url = new File(serverInfo.url);
            File downloadedModel = new File(context.getExternalFilesDir("middleware_model"), url.getName());
            if (downloadedModel.exists()) {
                String fileMd5 = SystemInfoUtils.getFileMd5(downloadedModel);
                if (TextUtils.equals(fileMd5, serverInfo.md5)) {
                    modelPath = downloadedModel.getPath();
                    AppPreferences.putString("MODEL_PATH", modelPath);
                    AppPreferences.putLong("MODEL_LATEST_VERSION", serverInfo.version);
                    return;
                }
            }
        }
        modelPath = prepareModelFile(context, OSNN.getModelName());
        AppPreferences.putString("MODEL_PATH", modelPath);
        AppPreferences.putLong("MODEL_LATEST_VERSION", OSNN.version());
    }

    /**
     * Copies the asset when the file is missing or its uppercased md5 differs from the fixed
     * expected digest, and returns the path in both cases.
     */
    public String prepareModelFile(Context context, String modelName) {
        File modelDir = new File(context.getExternalFilesDir(null), "middleware_model");
        FileUtils.createDirectory(modelDir.getPath());

        File file = new File(modelDir, modelName);
        if (!file.exists() || !TextUtils.equals("8E0753CD09E988A698229BFAD33F5932", SystemInfoUtils.getFileMd5(file).toUpperCase())) {
            FileUtils.copyAsset(context, modelName, file.getPath());

        }
        return file.getPath();
    }

    /**
     * Returns false when serverInfo has no md5. It compares against modelPath, so updateModel
     * should run first; true means a ready file was reported or a download was started, not that
     * one has finished.
     */
    public boolean startDownloadIfNeeded(Context context) {
        if (TextUtils.isEmpty(serverInfo.md5)) {
            return false;
        }
        String md5 = SystemInfoUtils.getFileMd5ByPath(modelPath);
        int version = AppPreferences.getIntOrDefault("MODEL_LATEST_VERSION", 0);
        if (!TextUtils.equals(serverInfo.md5, md5) && serverInfo.version > version) {
            File url = new File(serverInfo.url);
            File modelFile = new File(context.getExternalFilesDir("middleware_model"), url.getName());
            // A file already downloaded with the right md5 is reported as ready at once, with no
            // new download.
            if (modelFile.exists()) {
                md5 = SystemInfoUtils.getFileMd5ByPath(modelFile.getPath());
                if (TextUtils.equals(md5, serverInfo.md5)) {
                    ((MiddlewareImpl.ModelUpdateCallback) listener).onModelUpdate(true, modelFile.getPath(), 0);
                    return true;
                }
            }
            DownloadManager.getInstance().downloadFile(serverInfo.url, modelFile.getPath(), "MODEL");
            return true;
        }
        return false;
    }

    /**
     * Only the string "1" turns a flag on; anything else stores false.
     */
    public void applyDeviceResult(OsDeviceResult result) {
        serverInfo.update(result);
        AppPreferences.putBoolean("MODEL_OPTIMIZING", TextUtils.equals(result.data.model_optimizing, "1"));
        AppPreferences.putBoolean("DATA_COLLECTION", TextUtils.equals(result.data.data_collection, "1"));
    }

    public boolean isModelOptimizing() {
        // Defaults to true when nothing is stored, while data collection defaults to false.
        return AppPreferences.getBoolean("MODEL_OPTIMIZING", true);
    }

    public boolean isDataCollectionEnabled() {
        return AppPreferences.getBoolean("DATA_COLLECTION", false);
    }

    public String getModelPath() {
        return modelPath;
    }

    public void setListener(ModelListener listener) {
        this.listener = listener;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    /**
     * cur defaults to -1, so any stored latest version counts as an update until saveVersion runs;
     * a stored MODEL_VERSION of 6 is compared as 230423.
     */
    public boolean needsUpdate() {
        int latest = AppPreferences.getInt("MODEL_LATEST_VERSION");
        int cur = AppPreferences.getIntOrDefault("MODEL_VERSION", -1);
        if (cur == 6) {
            cur = 230423;
        }
        boolean ret = (latest != cur);
        Log.e("ModelManager", String.format("old=%d,cur=%d,update=%s", cur, latest, ret ? "true" : "false"));
        return ret;
    }

    public int getLatestVersion() {
        return AppPreferences.getInt("MODEL_LATEST_VERSION");
    }

    /**
     * Copies the latest version into MODEL_VERSION, so needsUpdate returns false until the latest
     * version changes.
     */
    public void saveVersion() {
        AppPreferences.putLong("MODEL_VERSION", getLatestVersion());
    }

    /**
     * Has no methods; the stored listener is cast to MiddlewareImpl.ModelUpdateCallback when it is
     * used.
     */
    public interface ModelListener {
    }
}
