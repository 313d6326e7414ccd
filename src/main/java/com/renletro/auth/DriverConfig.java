/*
 * Holds process-wide static driver settings: a four-slot server-name array, a pending cache, a log
 * tag and a debug flag; setting the tag also clears PendingCache.
 */
package com.renletro.auth;

import com.renletro.cache.PendingCache;

public abstract class DriverConfig {
    public static String[] serverNames = new String[4];
    public static PendingCache pendingCache = new PendingCache();
    public static String tag = null;
    public static boolean debug = false;

    public static void setDebug(boolean show) {
        debug = show;
    }

    public static String getLastMessage() {
        return null;
    }

    public static void logMessage(String message) {
    }

    public static void setTag(String tagName) {
        tag = tagName;
        PendingCache.clear();
    }
}
