/*
 * Checks what the Application's start does once first-install consent is recorded, then that a
 * screen with a banner slot leaves it empty and hidden. The test calls onCreate again itself after
 * clearing the first-install flag, because Robolectric had already run it while the flag was still
 * set.
 */
package com.taotao.tools.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.qq.e.comm.managers.GDTAdSdk;
import com.taotao.calculator.R;
import com.taotao.tools.coinflip.CoinFlipActivity;
import com.taotao.utils.http.AppManager;
import com.taotao.utils.privacy.PrivacyUtil;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Application's start once the first install's consent is given (a JVM of its own). */
@RunWith(RobolectricTestRunner.class)
public class BaseApplicationConsentTest {

    @Test
    public void startAfterConsentInitialisesSdksAndBannerEndsWithNoAd() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        // Consent has to be recorded before onCreate, since starting the analytics and ad SDKs
        // checked below depends on it.
        PrivacyUtil.setFirstInstall(app, false);
        app.onCreate();

        assertTrue(UMConfigure.getInitStatus());
        assertTrue(GDTAdSdk.isInitialized());
        assertEquals("YOUR_GDT_APP_ID", GDTAdSdk.getAppId());
        assertTrue(TTAdSdk.isInitialized());
        assertEquals("YOUR_TT_APP_ID", TTAdSdk.getAppId());
        assertEquals(app.getString(R.string.app_name), TTAdSdk.getAppName());

        // Ads are switched on so the banner code runs; with no ad delivered here, the slot ends
        // with no child and GONE.
        AppManager.getInstance().setAdOpen(app, true);
        CoinFlipActivity screen = Robolectric.buildActivity(CoinFlipActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout banner = screen.findViewById(R.id.fl_ad_layout);
        assertEquals(0, banner.getChildCount());
        assertEquals(View.GONE, banner.getVisibility());
    }
}
