/*
 * Shows an AreaFragment inside the fragment_wraper container under a fixed toolbar title, then
 * loads a banner ad through AdEnv.
 */
package com.taotao.tools.unit.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;
import com.taotao.tools.unit.ui.fragment.AreaFragment;

public class AreaActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area);
        showToolbar("面积计算器");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // A new fragment is built on every create but is added only on a first start; otherwise it
        // is simply dropped.
        AreaFragment areaFragment = new AreaFragment();
        // Only on a first start: after recreation the restored fragment stays, with what the user
        // entered.
        if (savedInstanceState == null) {
            transaction.replace(R.id.fragment_wraper, areaFragment);
        }
        // Committed either way; after recreation the transaction holds no operations.
        transaction.commit();
        AdEnv.initBannerAd(this);
    }
}
