/*
 * The home screen: a three-page ViewPager kept in step with a bottom navigation bar, opening on
 * the tab chosen in LaunchTabPrefs. Selecting a navigation item moves the pager, and swiping the
 * pager selects the matching item. The syncingTab flag stops each side from driving the other
 * again while it is being updated. Back returns to the launch tab first, and then exits only on a
 * second press within one second.
 */
package com.taotao.tools.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.taotao.ads.common.utils.NewInsertAdUtils;
import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.calculator.CalculatorFragment;
import com.taotao.tools.env.AdEnv;
import com.taotao.tools.home.fragment.FirstScreenFragment;
import com.taotao.tools.home.fragment.SettingFragment;
import com.taotao.utils.toast.ToastUtils;

public class MainActivity extends BaseActivity {

    /**
     * The order matches the pager positions: 0 is the calculator, 1 is the tools screen, and 2 is
     * the settings screen.
     */
    private static final int[] NAV_IDS = {
            R.id.nav_calc,
            R.id.nav_tools,
            R.id.nav_mine
    };

    public static void start(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
    }

    private ViewPager viewPager;
    private BottomNavigationView bottomNav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        useLightStatusBar();
        initViews();
        NewInsertAdUtils.checkShowInsertAd(this, AdEnv.NEW_INSERT, "YOUR_INSERT_AD_ID");
    }

    private void initViews() {
        viewPager = findViewById(R.id.fragment_tabmain_viewPager);
        bottomNav = findViewById(R.id.bottom_nav);
        bottomNav.setElevation(0);

        // A limit of 3 keeps all three pages alive, so switching tabs does not rebuild the
        // fragments.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new HomePagerAdapter(getSupportFragmentManager()));

        bottomNav.setOnNavigationItemSelectedListener(item -> {
            int idx = indexOf(item.getItemId());
            if (idx < 0) {
                return false;
            }
            mCurIndex = idx;
            // While syncingTab is true, the selection came from the pager itself, so the pager is
            // not moved again.
            if (!syncingTab && viewPager.getCurrentItem() != idx) {
                viewPager.setCurrentItem(idx, false);
            }
            return true;
        });

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mCurIndex = position;
                if (bottomNav.getSelectedItemId() != NAV_IDS[position]) {
                    // Setting the selected item fires the navigation listener; the flag makes that
                    // listener only record the index.
                    syncingTab = true;
                    bottomNav.setSelectedItemId(NAV_IDS[position]);
                    syncingTab = false;
                }
            }
        });

        applyLaunchTab();
    }

    /** 按启动默认 Tab 同步 ViewPager 与底部导航 */
    public void applyLaunchTab() {
        // LaunchTabPrefs.get only returns 0 or 1, so NAV_IDS[tab] is always in range.
        int tab = LaunchTabPrefs.get(this);
        if (viewPager == null || bottomNav == null) {
            return;
        }
        mCurIndex = tab;
        if (viewPager.getCurrentItem() != tab) {
            viewPager.setCurrentItem(tab, false);
        }
        if (bottomNav.getSelectedItemId() != NAV_IDS[tab]) {
            syncingTab = true;
            bottomNav.setSelectedItemId(NAV_IDS[tab]);
            syncingTab = false;
        }
    }

    private int indexOf(int itemId) {
        for (int i = 0; i < NAV_IDS.length; i++) {
            if (NAV_IDS[i] == itemId) {
                return i;
            }
        }
        return -1;
    }

    private int mCurIndex;
    private boolean syncingTab;

    private final Handler mHandler = new Handler();
    /**
     * Counts back presses; each press schedules a reset to 0 after 1000 ms. For example, presses
     * at 0 ms and 900 ms reach 2 and exit.
     */
    int backPress = 0;
    @Override
    public void onBackPressed() {
        int launchTab = LaunchTabPrefs.get(this);
        if (mCurIndex != launchTab) {
            // Moving the pager fires onPageSelected, which updates mCurIndex and the navigation
            // bar.
            viewPager.setCurrentItem(launchTab, false);
            return;
        }

        backPress++;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                backPress = 0;
            }
        }, 1000);
        if (backPress >= 2) {
            super.onBackPressed();
        } else {
            ToastUtils.show("再按一次退出应用");
        }
    }

    private static class HomePagerAdapter extends FragmentPagerAdapter {

        HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 1:
                    return new FirstScreenFragment();
                case 2:
                    return new SettingFragment();
                case 0:
                default:
                    return new CalculatorFragment();
            }
        }

        @Override
        public int getCount() {
            return NAV_IDS.length;
        }
    }

}
