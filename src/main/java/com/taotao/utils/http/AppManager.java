package com.taotao.utils.http;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether ads are open, kept in SharedPreferences. Ads start closed; only the ad-config server
 * could open them. That server is an ad service and is not part of this project: no server
 * address is set, so requestConfig answers onFail at once.
 */
public class AppManager {

    private static final String PREFS = "app_config";
    private static final String KEY_AD_OPEN = "ad_open";

    private static AppManager sInstance;

    /** Answer of requestConfig. */
    public interface IRequestServerListener {
        void onSuccess();

        void onFail();
    }

    private AppManager() {
    }

    public static synchronized AppManager getInstance() {
        if (sInstance == null) {
            sInstance = new AppManager();
        }
        return sInstance;
    }

    public boolean isAdOpen(Context context) {
        return prefs(context).getBoolean(KEY_AD_OPEN, false);
    }

    public void setAdOpen(Context context, boolean open) {
        prefs(context).edit().putBoolean(KEY_AD_OPEN, open).apply();
    }

    /** Closes ads until a server config opens them again. */
    public void setAdDefaultClose(Context context) {
        setAdOpen(context, false);
    }

    /** With no ad-config server address set, the request fails at once. */
    public void requestConfig(Context context, IRequestServerListener listener) {
        if (listener != null) {
            listener.onFail();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
