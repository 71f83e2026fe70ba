/*
 * Shows a LengthFragment inside the fragment_wraper container under a fixed toolbar title. It also
 * looks up the ad container view and loads a banner ad through AdEnv.
 */
package com.taotao.tools.unit.ui;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;
import com.taotao.tools.unit.ui.fragment.LengthFragment;

public class LengthActivity extends BaseActivity {

    private FrameLayout fl_ad_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_length);
        showToolbar("长度计算器");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // A new fragment is built on every create, but only a first start adds it; after
        // recreation the restored one is kept instead.
        LengthFragment lengthFragment = new LengthFragment();
        // Only on a first start: after recreation the restored fragment stays, with what the user
        // entered.
        if (savedInstanceState == null) {
            transaction.replace(R.id.fragment_wraper, lengthFragment);
        }
        // Committed either way; after recreation the transaction holds no operations.
        transaction.commit();

        fl_ad_layout = findViewById(R.id.fl_ad_layout);

        AdEnv.initBannerAd(this);
    }
}
