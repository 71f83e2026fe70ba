/*
 * Hosts a tabbed pager in which UnitPagerAdapter supplies the pages through this activity's
 * fragment manager. The TabLayout builds one tab per page from that pager, and the tab row gets
 * vertical dividers between tabs. Unlike the single-tool screens, this one loads no banner ad.
 */
package com.taotao.tools.unit.ui;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.unit.ui.adapter.UnitPagerAdapter;

public class UnitActivity extends BaseActivity {

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private UnitPagerAdapter mFragmentPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit);
        showToolbar("单位转换");

        initView();
    }

    private void initView() {
        // The pager id comes from the core module's resources, not from this app's R.
        mViewPager = findViewById(com.taotao.core.R.id.viewPager);
        mFragmentPagerAdapter = new UnitPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mFragmentPagerAdapter);

        mTabLayout = findViewById(R.id.tabLayout);
        // Must follow setAdapter on the pager so the tabs can take their titles from the adapter's
        // pages.
        mTabLayout.setupWithViewPager(mViewPager);
        // Dividers go on only when the tab row's first child is a LinearLayout holding the tabs;
        // otherwise the tabs show without dividers.
        if(mTabLayout.getChildAt(0) instanceof LinearLayout){
            LinearLayout tabStrip = (LinearLayout)mTabLayout.getChildAt(0);
            tabStrip.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            tabStrip.setDividerDrawable(ContextCompat.getDrawable(this, R.drawable.tablayout_divider_vertical));
        }
    }
}
