/*
 * Sets up the app process at start. onCreate stores the application context in a static field,
 * initializes shared helpers and the LitePal database, then runs init. init starts analytics, the
 * social-security data manager, the ad SDKs, a remote config request and the reward-ad flag.
 * Analytics and ad SDK startup are both skipped when PrivacyUtil reports a first install. Three ad
 * SDK settings are applied from ComplianceManager during initAd and again when the config request
 * succeeds.
 */
package com.taotao.tools.application;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.bytedance.sdk.openadsdk.stub.activity.Stub_Activity;
import com.bytedance.sdk.openadsdk.stub.activity.Stub_SingleTask_Activity;
import com.bytedance.sdk.openadsdk.stub.activity.Stub_SingleTask_Activity_T;
import com.bytedance.sdk.openadsdk.stub.activity.Stub_Standard_Activity;
import com.bytedance.sdk.openadsdk.stub.activity.Stub_Standard_Activity_T;
import com.bytedance.sdk.openadsdk.stub.activity.Stub_Standard_Landscape_Activity;
import com.bytedance.sdk.openadsdk.stub.activity.Stub_Standard_Portrait_Activity;
import com.qq.e.R;
import com.qq.e.ads.ADActivity;
import com.qq.e.ads.LandscapeADActivity;
import com.qq.e.ads.PortraitADActivity;
import com.qq.e.ads.RewardvideoLandscapeADActivity;
import com.qq.e.ads.RewardvideoPortraitADActivity;
import com.taotao.ads.common.api.AdSdk;
import com.taotao.ads.common.api.CustomController;
import com.taotao.ads.gdt.api.GDTAdUtils;
import com.taotao.tools.env.AdEnv;
import com.taotao.tools.env.ConfigEnv;
import com.taotao.tools.env.Constants;
import com.taotao.tools.home.SplashActivity;
import com.taotao.tools.home.WebActivity;
import com.taotao.tools.salarycalculator.model.MainCitySocialSecurityManager;
import com.taotao.tools.utils.AppUtil;
import com.taotao.utils.ContextHolder;
import com.taotao.tools.salarycalculator.utils.LogUtil;
import com.taotao.utils.PhoneUtils;
import com.taotao.utils.http.AppManager;
import com.taotao.utils.http.ComplianceManager;
import com.taotao.utils.privacy.PrivacyUtil;
import com.taotao.utils.toast.ToastUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public class BaseApplication extends Application {

    /**
     * Holds this Application instance once onCreate has run; before that it is null, so
     * getApplication then returns null.
     */
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first because the helpers called below, including the listener callbacks, read
        // mContext.
        mContext = this;
        ContextHolder.setContext(this);
        Constants.init(mContext);
        // LitePal must be initialized before DataSupport queries such as the BMI history lookup in
        // ViewActivity.
        LitePal.initialize(this);
        init();
        ComplianceManager.getInstance(mContext).init();
        ToastUtils.init(this);
    }

    /**
     * initAd returns before requestAppConfig starts, so any settings applied in the success
     * callback always come after the values set in initAd.
     */
    private void init() {
        initEventSdk();
        MainCitySocialSecurityManager.getMgr(this).init(this);
        initAd();
        requestAppConfig();
        initBackGroundAd();
    }

    public void initAd() {
        AdEnv.init(this);
        ComplianceManager.getInstance(this).setGdtAsLocalDefaultAd();
        AppManager.getInstance().setAdDefaultClose(this);
        // On a first install the method returns here, after the compliance defaults above but
        // before any ad SDK is initialized or configured.
        if (PrivacyUtil.isFirstInstall(mContext)) {
            return;
        }
        AdSdk.setGDTSplashWhetherFullscreen(true);
        // Computed once and captured by the controller: false on any Oppo device, otherwise the
        // per-channel answer from ComplianceManager; later changes there do not reach this
        // controller.
        final boolean isAllow = PhoneUtils.isOppo(mContext) ? false : ComplianceManager.getInstance(mContext).isAllowSdkPermission(AppUtil.getChannel(mContext));

        // Both SDKs receive this one controller; every permission query answers isAllow except
        // external-storage writing, which always returns true.
        CustomController customController = new CustomController() {

            @Override
            public boolean isCanUseLocation() {
                return isAllow;
            }

            @Override
            public boolean isCanUsePhoneState() {
                return isAllow;
            }

            @Override
            public boolean isCanUseWifiState() {
                return isAllow;
            }

            @Override
            public boolean alist() {
                return isAllow;
            }

            @Override
            public boolean isCanUseAndroidId() {
                return isAllow;
            }

            @Override
            public boolean isCanUseOaid() {
                return isAllow;
            }

            @Override
            public boolean isCanUseWriteExternal() {
                return true;
            }

        };
        AdSdk.initTT(this, "YOUR_TT_APP_ID", getString(R.string.app_name), false, true, customController);
        AdSdk.initGDT(this, "YOUR_GDT_APP_ID", GDTAdUtils.convertToChannelId(AppUtil.getChannel(mContext)), true, customController);
        // Startup values for download checks, hot click area and TT-as-default, read for the
        // current channel; the success callback in requestAppConfig applies them again.
        AdSdk.setShouldCheckDownload(ComplianceManager.getInstance(mContext).shouldCheckDownload(AppUtil.getChannel(mContext)));
        AdSdk.setShouldHasHotArea(ComplianceManager.getInstance(mContext).hasHotClickArea(AppUtil.getChannel(mContext)));
        AdSdk.setTTAsDefault(ComplianceManager.getInstance(mContext).isUseTT());
    }

    /**
     * Built through an instance initializer on an anonymous ArrayList; it holds the app's splash
     * and web screens together with the ad SDK stub and ad activity classes.
     */
    private static final List<Class> sSplashBlackClazz = new ArrayList<Class>() {{
        add(SplashActivity.class);
        add(WebActivity.class);
        add(Stub_Standard_Portrait_Activity.class);
        add(Stub_Standard_Landscape_Activity.class);
        add(Stub_SingleTask_Activity.class);
        add(Stub_SingleTask_Activity_T.class);
        add(Stub_Standard_Activity.class);
        add(Stub_Standard_Activity_T.class);
        add(Stub_Activity.class);
        add(ADActivity.class);
        add(PortraitADActivity.class);
        add(LandscapeADActivity.class);
        add(RewardvideoPortraitADActivity.class);
        add(RewardvideoLandscapeADActivity.class);
    }};

    private void initEventSdk() {
        // The analytics SDK, with automatic page collection, is initialized only when this is not
        // a first install; the log level below is set either way.
        if (!PrivacyUtil.isFirstInstall(this)) {
            UMConfigure.init(this,"YOUR_UMENG_APP_KEY",AppUtil.getChannel(this),UMConfigure.DEVICE_TYPE_PHONE, null);
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        }
        LogUtil.setLevel(Log.WARN);
    }

    private void requestAppConfig() {
        AppManager.getInstance().requestConfig(this, new AppManager.IRequestServerListener() {
            @Override
            public void onSuccess() {
                AdSdk.setShouldCheckDownload(ComplianceManager.getInstance(mContext).shouldCheckDownload(AppUtil.getChannel(mContext)));
                AdSdk.setShouldHasHotArea(ComplianceManager.getInstance(mContext).hasHotClickArea(AppUtil.getChannel(mContext)));
                AdSdk.setTTAsDefault(ComplianceManager.getInstance(mContext).isUseTT());
            }

            @Override
            public void onFail() {}
        });
    }

    /**
     * Starts false; initBackGroundAd sets it to true at startup when common ads are not needed.
     */
    public static boolean isRewardHasShown = false;

    private void initBackGroundAd() {
        isRewardHasShown = !ConfigEnv.isCommonAdsNeed(mContext);
    }

    public static BaseApplication getApplication() {
        // The cast holds because mContext is only ever assigned this Application.
        return (BaseApplication) mContext;
    }
}
