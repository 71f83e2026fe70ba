/*
 * Checks the Application's start on a first install: the flag is set, the static accessor returns
 * the running instance, and none of the analytics or ad SDKs has been initialised by the onCreate
 * Robolectric ran before the test.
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

/** The Application's start on a first install. */
@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    @Test
    public void firstInstallStartsNoAdOrAnalyticsSdk() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        // A fresh Robolectric application has no stored consent, so it counts as a first install.
        assertTrue(PrivacyUtil.isFirstInstall(app));
        assertEquals(app, BaseApplication.getApplication());
        assertFalse(UMConfigure.getInitStatus());
        assertFalse(GDTAdSdk.isInitialized());
        assertFalse(TTAdSdk.isInitialized());
    }
}
