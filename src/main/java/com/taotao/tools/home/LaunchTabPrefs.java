/*
 * Stores which home tab opens at launch, and normalizes any value other than TAB_TOOLS to TAB_CALC
 * on both read and write.
 */
package com.taotao.tools.home;

import android.content.Context;

import com.taotao.tools.utils.PreferenceUtils;

/** 启动默认打开 Tab */
public final class LaunchTabPrefs {

    private static final String KEY = "launch_default_tab";
    public static final int TAB_CALC = 0;
    public static final int TAB_TOOLS = 1;

    private LaunchTabPrefs() {
    }

    public static int get(Context context) {
        int v = PreferenceUtils.getInt(context, KEY, TAB_CALC);
        // Any stored value other than 1 reads as TAB_CALC, so callers can index arrays by the
        // result.
        return v == TAB_TOOLS ? TAB_TOOLS : TAB_CALC;
    }

    public static void set(Context context, int tab) {
        PreferenceUtils.putInt(context, KEY, tab == TAB_TOOLS ? TAB_TOOLS : TAB_CALC);
    }
}
