package com.dev.downloader.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's SharedPreferences (the config body kept per projectid).
 */
public class SpUtil {
    private static SharedPreferences sp;

    public static void init(Context context) {
        sp = context.getSharedPreferences("orbit_downloader", Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return sp == null ? null : sp.getString(key, null);
    }

    public static void putString(String key, String value) {
        if (sp != null) {
            sp.edit().putString(key, value).apply();
        }
    }
}
