package com.taotao.tools.env;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.taotao.ads.common.api.AdApi;
import com.taotao.calculator.R;
import com.taotao.tools.salarycalculator.utils.LogUtil;
import com.taotao.utils.ViewUtil;
import com.taotao.utils.http.AppManager;

/**
 * Ad slots of the app and the banner every tool screen shows in its fl_ad_layout.
 */
public final class AdEnv {

    /** Interstitial shown when the main screen opens. */
    public static final String NEW_INSERT = "new_insert";
    /** Banner of the tools tab. */
    public static final String BANNER_2 = "banner_2";
    /** Banner of the mine tab. */
    public static final String BANNER_3 = "banner_3";
    /** Banner of the tool screens. */
    private static final String BANNER_TOOL = "banner_tool";
    private static final String TOOL_BANNER_POS_ID = "YOUR_TOOL_BANNER_AD_ID";

    private AdEnv() {
    }

    /** Called once at app start, before the ad SDKs are set up. */
    public static void init(Context context) {
        LogUtil.d("AdEnv init, ads open: " + AppManager.getInstance().isAdOpen(context));
    }

    /**
     * Requests a full-width banner (height width × 75 / 300) into the activity's fl_ad_layout.
     * Does nothing when the screen has no such FrameLayout or while ads are closed.
     */
    public static void initBannerAd(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.findViewById(R.id.fl_ad_layout);
        if (!(view instanceof FrameLayout) || !AppManager.getInstance().isAdOpen(activity)) {
            return;
        }
        int screenWidth = ViewUtil.getScreenWidth(activity);
        new AdApi().initBannerAd(activity,
                (FrameLayout) view,
                BANNER_TOOL,
                TOOL_BANNER_POS_ID,
                ViewUtil.px2dip(activity, screenWidth),
                ViewUtil.px2dip(activity, screenWidth * 75f / 300f));
    }
}
