package com.taotao.utils;

import android.content.Context;

/**
 * Holds the application context for code that has no other way to reach one.
 */
public final class ContextHolder {

    private static Context sContext;

    private ContextHolder() {
    }

    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
