/*
 * Hosts the life clock screen: a closable notice above a ViewPager with two pages, ClockFragment
 * first and LifeFragment second. Closing the notice is stored as a boolean preference, so after it
 * is closed once it stays hidden on later visits and its close listener is never attached again.
 */
package com.taotao.tools.lifeclock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.taotao.calculator.R;
import com.taotao.tools.salarycalculator.base.BaseActivity;
import com.taotao.tools.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

public class LifeClockActivity extends BaseActivity {

    /**
     * Preference key that holds true once the user has closed the notice.
     */
    private static final String KEY_DISCLAIMER_DISMISSED = "life_clock_disclaimer_dismissed";

    private ViewPager mViewPager;
    private LifeClockFragment adapter;
    private List<Fragment> mList;
    private FrameLayout mFrameLayout;

    /**
     * Launch helper that starts this screen from the given Context.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LifeClockActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lifeclock);
        showToolbar("生命时钟");

        final View disclaimerView = findViewById(R.id.ll_life_disclaimer);
        if (PreferenceUtils.getBoolean(this, KEY_DISCLAIMER_DISMISSED, false)) {
            disclaimerView.setVisibility(View.GONE);
        } else {
            // Stores the dismissal before hiding the view, so the notice stays hidden even if the
            // screen is recreated.
            findViewById(R.id.tv_life_disclaimer_close).setOnClickListener(v -> {
                PreferenceUtils.putBoolean(LifeClockActivity.this, KEY_DISCLAIMER_DISMISSED, true);
                disclaimerView.setVisibility(View.GONE);
            });
        }

        initView();
    }

    private void initView() {
        mViewPager = findViewById(R.id.vp_life);
        mFrameLayout = findViewById(R.id.fl_lifeclock);
        mList = new ArrayList<>();

        ClockFragment clockFragment = new ClockFragment();
        LifeFragment lifeFragment = new LifeFragment();
        mList.add(clockFragment);
        mList.add(lifeFragment);

        // The order of the list sets the page order: index 0 is the clock page and index 1 is the
        // life page, and setCurrentItem(0) opens the clock page.
        adapter = new LifeClockFragment(getSupportFragmentManager(), mList);
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(0);
    }
}
