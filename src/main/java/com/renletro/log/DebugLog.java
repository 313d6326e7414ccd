package com.renletro.log;

import android.util.Log;

/**
 * The reader library's log, each line under the name of the class it comes from.
 */
public class DebugLog {
    public static void info(Class<?> from, String message) {
        Log.i(from.getSimpleName(), message);
    }

    public static void debug(Class<?> from, String message) {
        Log.d(from.getSimpleName(), message);
    }

    public static void logException(Class<?> from, Exception e) {
        Log.e(from.getSimpleName(), String.valueOf(e.getMessage()), e);
    }
}
