/*
 * Wraps one shared Gson instance to turn JSON text into objects and back, mapping parse failures
 * to null.
 */
package com.welrarex.middleware.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * A reply that is not valid JSON of the asked type gives null.
 */
public class JsonUtil {

    /**
     * A Gson instance is thread-safe, so this single copy serves every caller.
     */
    private static final Gson gson = new Gson();

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * The Type form is for generic targets such as lists, whose element type a Class object cannot
     * carry.
     */
    public static <T> T fromJson(String json, Type type) {
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
