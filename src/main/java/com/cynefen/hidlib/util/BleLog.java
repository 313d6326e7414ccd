/*
 * Logs through android.util.Log with the tag HIDLib unless another tag is given; isPrint starts
 * false, so nothing prints until a caller sets it.
 */
package com.cynefen.hidlib.util;

import android.util.Log;

/**
 * 日志，isPrint 为 false 时不输出
 */
public class BleLog {
    private static final String TAG = "HIDLib";

    public static boolean isPrint = false;

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (isPrint) Log.d(tag, msg);
    }

    public static void e(String msg) {
        if (isPrint) Log.e(TAG, msg);
    }
}
