package com.renletro.debug;

import android.util.Log;

/**
 * Logs the reader library's exceptions under the name of the class they came from.
 */
public class DebugLog {
    public static void logException(Class<?> from, Exception e) {
        Log.e(from.getSimpleName(), String.valueOf(e.getMessage()), e);
    }
}
