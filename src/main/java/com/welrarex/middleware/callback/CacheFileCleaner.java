package com.welrarex.middleware.callback;

import com.welrarex.middleware.Action;
import com.welrarex.middleware.request.RequestError;
import com.welrarex.middleware.request.RequestHandler;

import java.io.File;

/**
 * 请求结束后删除文件
 */
public class CacheFileCleaner extends RequestHandler {

    private File file;


    public CacheFileCleaner(String filePath) {
        file = new File(filePath);
    }

    /**
     * Called from both onSuccess and onFailure, so the cached file is removed however the request
     * ends. The result of File.delete() is ignored.
     */
    public void deleteFile() {
        file.delete();
    }

    /**
     * 请求成功
     * @param jsonMessage 响应结果
     * @param action Action
     */
    @Override
    public void onSuccess(Object jsonMessage, Action action) {
        deleteFile();
    }

    /**
     * 请求失败
     * @param url 请求地址
     * @param action Action
     * @param error RequestError
     */
    @Override
    public void onFailure(String url, Action action, RequestError error) {
        deleteFile();
    }


}
