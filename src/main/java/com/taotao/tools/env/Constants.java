package com.taotao.tools.env;

import android.content.Context;

/**
 * Addresses of the privacy policy and user agreement, two plain pages shipped in assets and opened
 * in WebActivity.
 */
public final class Constants {

    private static final String ASSET_BASE = "file:///android_asset/";

    /** 隐私协议 page. */
    public static String PRIVACY = ASSET_BASE + "privacy.html";
    /** 用户协议 page. */
    public static String AGREEMENT = ASSET_BASE + "agreement.html";

    private Constants() {
    }

    /** Called once from BaseApplication.onCreate; (re)sets the page addresses. */
    public static void init(Context context) {
        PRIVACY = ASSET_BASE + "privacy.html";
        AGREEMENT = ASSET_BASE + "agreement.html";
    }
}
