// Stand-in for the Pangle ad SDK's init entry: it only records the app id and name it was
// initialised with, so a test can check the app's values. No ad is ever served.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {

    private static boolean sInitialized;
    private static String sAppId;
    private static String sAppName;

    private TTAdSdk() {
    }

    public static void init(Context context, String appId, String appName) {
        sAppId = appId;
        sAppName = appName;
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static String getAppId() {
        return sAppId;
    }

    public static String getAppName() {
        return sAppName;
    }
}
