/*
 * Picks the first screen of the app. On first install a consent panel must be accepted before ads
 * are set up and the splash runs; otherwise the splash path starts at once. That path shows an ad
 * only when ads are on, and every way out of it ends in goMain, which opens the main screen and
 * closes this activity.
 */
package com.taotao.tools.home;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.taotao.ads.common.listener.ISplashListener;
import com.taotao.ads.gdt.api.GDTSplashUtils;
import com.taotao.calculator.R;
import com.taotao.tools.application.BaseApplication;
import com.taotao.tools.env.Constants;
import com.taotao.utils.http.AppManager;
import com.taotao.utils.privacy.PrivacyUtil;

/**
 * The launcher. A first install must agree to the privacy policy and user agreement before
 * anything else starts; then the splash ad runs while ads are open, and the main screen follows.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if (PrivacyUtil.isFirstInstall(this)) {
            showPrivacy();
        } else {
            showSplash();
        }
    }

    private void showPrivacy() {
        findViewById(R.id.ll_privacy).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_privacy_link).setOnClickListener(
                v -> WebActivity.start(this, "隐私协议", Constants.PRIVACY));
        findViewById(R.id.tv_agreement_link).setOnClickListener(
                v -> WebActivity.start(this, "用户协议", Constants.AGREEMENT));
        // Declining only closes this screen and leaves the first-install flag set, so the panel
        // shows again on the next launch.
        findViewById(R.id.btn_disagree).setOnClickListener(v -> finish());
        findViewById(R.id.btn_agree).setOnClickListener(v -> {
            // The flag is cleared and ads are initialised only after agreement, so ad setup does
            // not run before consent.
            PrivacyUtil.setFirstInstall(this, false);
            BaseApplication.getApplication().initAd();
            findViewById(R.id.ll_privacy).setVisibility(View.GONE);
            showSplash();
        });
    }

    private void showSplash() {
        if (!AppManager.getInstance().isAdOpen(this)) {
            goMain();
            return;
        }
        ViewGroup container = findViewById(R.id.fl_splash_container);
        new GDTSplashUtils().initSplashAd(this, "YOUR_SPLASH_AD_ID", container, new ISplashListener() {
            @Override
            public void onFinish() {
                goMain();
            }

            @Override
            public void onLoadFail() {
                goMain();
            }
        });
    }

    private void goMain() {
        // Both ad callbacks lead here; once this activity is finishing, a second call does not
        // open the main screen again.
        if (isFinishing()) {
            return;
        }
        MainActivity.start(this);
        finish();
    }
}
