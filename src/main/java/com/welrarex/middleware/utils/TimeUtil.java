/*
 * Time helpers that return the current clock in epoch milliseconds and parse server date strings
 * into the same unit.
 */
package com.welrarex.middleware.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeUtil {

    public static long getCurrentDateMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Reads the server's "yyyy-MM-dd HH:mm:ss" date. A missing or unreadable date lies in the far
     * future, so it never passes for a date before the local clock.
     */
    public static long toMillis(String date) {
        if (date == null) {
            return Long.MAX_VALUE;
        }
        try {
            // A fresh SimpleDateFormat is made on every call because instances are not
            // thread-safe. The text is read in the device's default time zone.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            return Long.MAX_VALUE;
        }
    }
}
