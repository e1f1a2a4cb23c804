package com.dev.downloader.utils;

import android.content.Context;

/**
 * Keeps the application context for the library's parts that have no context of their own.
 */
public class ContextRef {
    private static volatile ContextRef instance;
    private final Context context;

    private ContextRef(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static ContextRef getInstance(Context context) {
        if (instance == null) {
            synchronized (ContextRef.class) {
                if (instance == null) {
                    instance = new ContextRef(context);
                }
            }
        }
        return instance;
    }

    public static Context get() {
        return instance == null ? null : instance.context;
    }
}
