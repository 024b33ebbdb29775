/*
 * Reads and writes single values in the SPO2_CONFIG preferences file, the same file MainActivity
 * reads the language from. A value of any other type is stored as its toString, so it can only be
 * read back with a String default.
 */
package com.evronia.iheartspo2.vip.utils

import android.content.Context

/**
 * Values kept in the app's SharedPreferences; the type of the value, or of the default, picks the
 * getter and setter.
 */
object SpUtils {
    private const val FILE_NAME = "SPO2_CONFIG"

    const val DEVICE_MAC = "DEVICE_MAC"
    const val DEVICE_NAME = "DEVICE_NAME"
    const val DEVICE_MODE = "DEVICE_MODE"
    const val USER_CODE = "USER_CODE"

    fun put(context: Context, key: String, value: Any) {
        val editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        // commit writes synchronously, so a get right after put sees the new value; the returned
        // success flag is ignored.
        editor.commit()
    }

    /**
     * The default must match the type the key was stored with; for example, SpUtils[ctx,
     * DEVICE_MODE, 0] reads an Int, and a key stored as a String would make SharedPreferences
     * throw ClassCastException. Callers cast the Any? result themselves.
     */
    operator fun get(context: Context, key: String, default: Any): Any? {
        val settings = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        return when (default) {
            is String -> settings.getString(key, default)
            is Int -> settings.getInt(key, default)
            is Boolean -> settings.getBoolean(key, default)
            is Long -> settings.getLong(key, default)
            is Float -> settings.getFloat(key, default)
            else -> settings.getString(key, default.toString())
        }
    }
}
