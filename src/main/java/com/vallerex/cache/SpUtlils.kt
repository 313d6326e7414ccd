package com.vallerex.cache

import android.content.Context
import android.content.SharedPreferences

/**
 * The card engine's settings store: the app's shared preferences "vallerex", reached through the
 * running application, as the engine is handed no Context.
 */
object SpUtlils {
    private val preferences: SharedPreferences by lazy {
        val application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
        application.getSharedPreferences("vallerex", Context.MODE_PRIVATE)
    }

    fun getString(key: String, default: String): String = preferences.getString(key, default) ?: default

    fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun getInt(key: String, default: Int): Int = preferences.getInt(key, default)

    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun getLong(key: String, default: Long): Long = preferences.getLong(key, default)

    fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    fun getBoolean(key: String, default: Boolean): Boolean = preferences.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
}
