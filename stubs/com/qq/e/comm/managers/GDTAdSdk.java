// Stand-in for the GDT ad SDK's init entry: it only records the app id and channel it was
// initialised with, so a test can check the app's values. No ad is ever served.
package com.qq.e.comm.managers;

import android.content.Context;

public final class GDTAdSdk {

    private static boolean sInitialized;
    private static String sAppId;
    private static int sChannel;

    private GDTAdSdk() {
    }

    public static void init(Context context, String appId) {
        sAppId = appId;
        sInitialized = true;
    }

    /** The channel number the app reports (its own numbering, see GDTAdUtils). */
    public static void setChannel(int channel) {
        sChannel = channel;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static String getAppId() {
        return sAppId;
    }

    public static int getChannel() {
        return sChannel;
    }
}
