/*
 * Thin helpers over the default SharedPreferences of the given context.
 */
package com.renletro.auth;

import android.content.Context;
import android.preference.PreferenceManager;

public abstract class PrefsUtils {
    /**
     * Returns an empty string when the key is absent.
     */
    public static String getString(Context context,String key) {
        return PreferenceManager.getDefaultSharedPreferences(
                context).getString(key, "");
    }

    /**
     * commit writes synchronously, and its boolean result is discarded.
     */
    public static void putBoolean(Context context,String key,boolean v) {
        PreferenceManager
                .getDefaultSharedPreferences(context).edit().putBoolean(key, v).commit();
    }

    public static void putString(Context context,String key,String v) {
        PreferenceManager
                .getDefaultSharedPreferences(context).edit().putString(key, v).commit();
    }
}
