/*
 * Holds a device-info reply. ServerInfo.update copies model_version, model_md5 and model_url out
 * of data, which must then be non-null.
 */
package com.welrarex.middleware.bean;

/**
 * The server's reply to a device-info request. Field names follow the JSON.
 */
public class OsDeviceResult {
    public Data data;

    public static class Data {
        public String code;
        /** The licence, in hex. */
        public String token;
        public String server_date;
        public String model_optimizing;
        public String data_collection;
        public int model_version;
        public String model_md5;
        public String model_url;
    }
}
