package com.taotao.ads.common.api;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.qq.e.comm.managers.GDTAdSdk;
import com.taotao.ads.gdt.env.GDTEnv;
import com.taotao.tools.salarycalculator.utils.LogUtil;

/**
 * Starts the ad SDKs and holds the switches that shape their ads. In this build both SDKs are
 * stand-ins (see stubs/) that serve no ads.
 */
public final class AdSdk {

    private AdSdk() {
    }

    public static void setGDTSplashWhetherFullscreen(boolean fullscreen) {
        GDTEnv.isFullscreenSplash = fullscreen;
    }

    /**
     * Starts Pangle (TT) with the app's id and name.
     *
     * @param debug            SDK debug logging
     * @param allowShowNotify  whether the SDK may post download notifications
     * @param controller       the app's answers about device data; the stand-in reads none
     */
    public static void initTT(Context context, String appId, String appName, boolean debug,
                             boolean allowShowNotify, CustomController controller) {
        TTAdSdk.init(context, appId, appName);
        LogUtil.d("TT init: " + appId);
    }

    /**
     * Starts GDT with the app's id and the channel number from GDTAdUtils.convertToChannelId.
     *
     * @param agreePrivacy whether the user has agreed to the privacy policy
     * @param controller   the app's answers about device data; the stand-in reads none
     */
    public static void initGDT(Context context, String appId, int channelId, boolean agreePrivacy,
                               CustomController controller) {
        GDTAdSdk.setChannel(channelId);
        GDTAdSdk.init(context, appId);
        LogUtil.d("GDT init: " + appId + ", channel " + channelId);
    }

    public static void setShouldCheckDownload(boolean shouldCheckDownload) {
        GDTEnv.shouldCheckDownload = shouldCheckDownload;
    }

    public static void setShouldHasHotArea(boolean hasHotArea) {
        GDTEnv.hasHotArea = hasHotArea;
    }

    public static void setTTAsDefault(boolean ttAsDefault) {
        GDTEnv.isTTAsDefault = ttAsDefault;
    }
}
