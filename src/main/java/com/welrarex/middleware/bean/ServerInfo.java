/*
 * Holds the announced model; update overwrites all three fields, and a reply with null data throws
 * NullPointerException.
 */
package com.welrarex.middleware.bean;

/**
 * The newest model that the server announces.
 */
public class ServerInfo {
    public int version;
    public String md5;
    public String url;

    public void update(OsDeviceResult result) {
        version = result.data.model_version;
        md5 = result.data.model_md5;
        url = result.data.model_url;
    }
}
