package com.welrarex.middleware;

/**
 * Written by hand: there is no Gradle build to generate it.
 */
public final class BuildConfig {

    /**
     * The cloud address that ImageUploader starts with (this machine, where the cloud stand-in
     * listens by default).
     */
    public static final String SERVER_URL = "http://127.0.0.1:8080";

    public static final class engine {
        /**
         * The model file suffix of the recognition engine.
         */
        public static final String fileSuffix = ".osnn";
    }
}
