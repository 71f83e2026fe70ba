package com.taotao.tools.env;

import android.content.Context;

import com.taotao.utils.http.AppManager;

/**
 * Switches that come from the app config.
 */
public final class ConfigEnv {

    private ConfigEnv() {
    }

    /** True only while ads are open. */
    public static boolean isCommonAdsNeed(Context context) {
        return AppManager.getInstance().isAdOpen(context);
    }
}
