package com.taotao.utils.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Whether ads are open, kept in SharedPreferences. Ads start closed; only the ad-config server
 * can open them. That server is not part of this project: its address is a setting, empty by
 * default, and with no address requestConfig fails at once.
 */
public class AppManager {

    private static final String PREFS = "app_config";
    private static final String KEY_AD_OPEN = "ad_open";
    private static final String KEY_CONFIG_URL = "config_url";
    /** Boolean field of the server's JSON answer. */
    public static final String JSON_AD_OPEN = "adOpen";

    private static volatile AppManager sInstance;
    private OkHttpClient client;

    /** Answer of requestConfig, delivered on the main thread (or at once when no server is set). */
    public interface IRequestServerListener {
        void onSuccess();

        void onFail();
    }

    private AppManager() {
    }

    public static AppManager getInstance() {
        if (sInstance == null) {
            synchronized (AppManager.class) {
                if (sInstance == null) {
                    sInstance = new AppManager();
                }
            }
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

    /** Address of the ad-config server; empty (the default) means none. */
    public void setConfigServerUrl(Context context, String url) {
        prefs(context).edit().putString(KEY_CONFIG_URL, url).apply();
    }

    public String getConfigServerUrl(Context context) {
        return prefs(context).getString(KEY_CONFIG_URL, "");
    }

    /**
     * Fetches the config (a JSON object with a boolean {@value #JSON_AD_OPEN}) on a background
     * thread, stores the flag and reports on the main thread. With no server address it answers
     * onFail before returning.
     */
    public void requestConfig(Context context, final IRequestServerListener listener) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String url = getConfigServerUrl(appContext);
        if (TextUtils.isEmpty(url)) {
            if (listener != null) {
                listener.onFail();
            }
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            if (listener != null) {
                listener.onFail();
            }
            return;
        }
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> {
                    if (listener != null) {
                        listener.onFail();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                boolean ok = false;
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        JSONObject json = new JSONObject(body.string());
                        setAdOpen(appContext, json.optBoolean(JSON_AD_OPEN, false));
                        ok = true;
                    }
                } catch (Exception ignored) {
                    // Unreadable answer: reported as a failure below.
                }
                final boolean success = ok;
                main.post(() -> {
                    if (listener == null) {
                        return;
                    }
                    if (success) {
                        listener.onSuccess();
                    } else {
                        listener.onFail();
                    }
                });
            }
        });
    }

    private synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
