package com.welrarex.middleware.callback;

/**
 * 主事件回调
 */
public class MiddlewareEventCallback {

    /**
     * 读取进度条
     */
    public static final int PROGRESS_LOAD = 0;

    /**
     * 学习进度条
     */
    public static final int PROGRESS_LEARN = 1;

    // 初始化回调
    public void onInit(int exceptionCode) {
    }

    // 清除特征值回调
    public void onClearFeature() {
    }

    // 批量学习回调
    public void onBatchLearn() {
    }

    // 加载进度条回调-开始
    public void onBeginLoadFeature() {
    }

    //加载进度条回调-进度
    public void onLoadProgressChange(int progress, int type) {
    }

    // 模型升级回调
    public void onUpgradeModel(boolean success, int err) {
    }
}
