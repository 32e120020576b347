/*
 * Wraps one SharedPreferences file for static use. init must run before any other method, which
 * otherwise throws NullPointerException, and a second init switches every caller to the newly
 * named file. Writes use commit, so they reach disk before returning, and their result is ignored.
 */
package com.welrarex.middleware.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the SharedPreferences named by init. Numbers are written with putLong and read
 * back with getInt, so every number is stored as a long.
 */
public class AppPreferences {

    private static SharedPreferences preferences;

    public static void init(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    /**
     * Null when the key is absent.
     */
    public static String getString(String key) {
        return preferences.getString(key, null);
    }

    public static String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    public static String getStringOrDefault(String key, String def) {
        return getString(key, def);
    }

    public static void putLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }

    /**
     * 0 when the key is absent.
     */
    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int getInt(String key, int def) {
        // The stored long is narrowed to int, so 4294967297 reads back as 1. A key that holds a
        // non-long value makes getLong throw ClassCastException.
        return (int) preferences.getLong(key, def);
    }

    public static int getIntOrDefault(String key, int def) {
        return getInt(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean def) {
        return preferences.getBoolean(key, def);
    }

    public static void remove(String key) {
        preferences.edit().remove(key).commit();
    }
}
