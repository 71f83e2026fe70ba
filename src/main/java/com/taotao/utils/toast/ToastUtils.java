package com.taotao.utils.toast;

import android.app.Application;
import android.widget.Toast;

/** Short toasts from anywhere once the application has called init. */
public final class ToastUtils {

    private static Application sApp;

    private ToastUtils() {
    }

    public static void init(Application application) {
        sApp = application;
    }

    public static void show(String text) {
        if (sApp != null) {
            Toast.makeText(sApp, text, Toast.LENGTH_SHORT).show();
        }
    }
}
