/*
 * Hosts one WeightFragment in the fragment_wraper container under a fixed toolbar title, then
 * starts a banner ad through AdEnv once the layout is set. The fragment is added only on a first
 * start, and the fragment manager restores it after that.
 */
package com.taotao.tools.unit.ui;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;
import com.taotao.tools.unit.ui.fragment.WeightFragment;

public class WeightActivity extends BaseActivity {
    private FrameLayout fl_ad_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weight);
        showToolbar("重量计算器");

        // Only on a first start: after recreation the restored fragment stays, with what the user
        // entered.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (savedInstanceState == null) {
            transaction.replace(R.id.fragment_wraper, new WeightFragment());
        }
        // Committed on both paths, and on recreation the transaction is empty.
        transaction.commit();

        fl_ad_layout = findViewById(R.id.fl_ad_layout);
        AdEnv.initBannerAd(this);
    }
}
