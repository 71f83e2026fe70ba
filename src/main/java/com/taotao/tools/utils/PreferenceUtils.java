/*
 * Wraps one private SharedPreferences file named by PREFERS_NAME, so every getter and setter here
 * shares the same store. Each put opens an editor and saves with apply, while each get returns the
 * stored value or the given default when the key is absent.
 */
package com.taotao.tools.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @Description PreferenceUtils
 */
public class PreferenceUtils {
    //存储的文件名字
    public static final String PREFERS_NAME = "voice_change";


    public static void putString(Context context, String key, String value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getString already sees the new value.
        context.getSharedPreferences(PREFERS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();

    }

    public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFERS_NAME, Context.MODE_PRIVATE);
        // Returns defaultValue when the key is missing; a key stored under another type makes this
        // throw ClassCastException.
        return settings.getString(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        context.getSharedPreferences(PREFERS_NAME, Context.MODE_PRIVATE).edit().putLong(key, value).apply();

    }

    public static long getLong(Context context, String key, long defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFERS_NAME, Context.MODE_PRIVATE);
        // The stored type must match: a value saved with putInt under this key makes getLong throw
        // rather than widen.
        return settings.getLong(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        context.getSharedPreferences(PREFERS_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();

    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFERS_NAME, Context.MODE_PRIVATE);
        // Only values saved with putBoolean are readable here; other types under the same key
        // throw.
        return settings.getBoolean(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        context.getSharedPreferences(PREFERS_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();

    }

    public static int getInt(Context context, String key, int defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFERS_NAME, Context.MODE_PRIVATE);
        // Returns defaultValue, for example 0, when nothing was saved under the key.
        return settings.getInt(key, defaultValue);
    }
}
