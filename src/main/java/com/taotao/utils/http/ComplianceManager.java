package com.taotao.utils.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Per-channel ad-compliance flags, kept locally in SharedPreferences. A flag stored for a channel
 * wins; otherwise the stored default applies (written by init), otherwise the built-in one:
 * no SDK device-data permission, download confirmation on, no hot click area, GDT as the ad.
 */
public class ComplianceManager {

    private static final String PREFS = "compliance";
    private static final String ALLOW_SDK_PERMISSION = "allow_sdk_permission";
    private static final String CHECK_DOWNLOAD = "check_download";
    private static final String HOT_CLICK_AREA = "hot_click_area";
    private static final String USE_TT = "use_tt";
    private static final String DEFAULT_CHANNEL = "default";

    private static volatile ComplianceManager sInstance;
    private final SharedPreferences prefs;

    private ComplianceManager(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static ComplianceManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ComplianceManager.class) {
                if (sInstance == null) {
                    sInstance = new ComplianceManager(context);
                }
            }
        }
        return sInstance;
    }

    /** Stores the built-in defaults once, so every flag has a stored default. */
    public void init() {
        SharedPreferences.Editor editor = prefs.edit();
        putIfAbsent(editor, key(ALLOW_SDK_PERMISSION, DEFAULT_CHANNEL), false);
        putIfAbsent(editor, key(CHECK_DOWNLOAD, DEFAULT_CHANNEL), true);
        putIfAbsent(editor, key(HOT_CLICK_AREA, DEFAULT_CHANNEL), false);
        putIfAbsent(editor, USE_TT, false);
        editor.apply();
    }

    /** GDT is the ad used when nothing else says otherwise. */
    public void setGdtAsLocalDefaultAd() {
        prefs.edit().putBoolean(USE_TT, false).apply();
    }

    public boolean isAllowSdkPermission(String channel) {
        return flag(ALLOW_SDK_PERMISSION, channel, false);
    }

    public boolean shouldCheckDownload(String channel) {
        return flag(CHECK_DOWNLOAD, channel, true);
    }

    public boolean hasHotClickArea(String channel) {
        return flag(HOT_CLICK_AREA, channel, false);
    }

    public boolean isUseTT() {
        return prefs.getBoolean(USE_TT, false);
    }

    private boolean flag(String name, String channel, boolean builtIn) {
        boolean fallback = prefs.getBoolean(key(name, DEFAULT_CHANNEL), builtIn);
        if (TextUtils.isEmpty(channel)) {
            return fallback;
        }
        return prefs.getBoolean(key(name, channel), fallback);
    }

    private void putIfAbsent(SharedPreferences.Editor editor, String key, boolean value) {
        if (!prefs.contains(key)) {
            editor.putBoolean(key, value);
        }
    }

    private static String key(String name, String channel) {
        return name + "." + channel;
    }
}
