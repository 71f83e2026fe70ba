/*
 * Feeds a view pager eight fixed unit-conversion pages, pairing mTitles[i] with mFragments[i] by
 * index for page titles and tab labels. Each adapter makes one instance of every fragment and
 * getItem returns that same instance each time. The two arrays must keep the same length and
 * order.
 */
package com.taotao.tools.unit.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.taotao.tools.unit.ui.fragment.AreaFragment;
import com.taotao.tools.unit.ui.fragment.ExchangeFragment;
import com.taotao.tools.unit.ui.fragment.LengthFragment;
import com.taotao.tools.unit.ui.fragment.NumberFragment;
import com.taotao.tools.unit.ui.fragment.StorageFragment;
import com.taotao.tools.unit.ui.fragment.TemperatureFragment;
import com.taotao.tools.unit.ui.fragment.VolumeFragment;
import com.taotao.tools.unit.ui.fragment.WeightFragment;

public class UnitPagerAdapter extends FragmentPagerAdapter {
    public String[] mTitles = new String[]{
            "长度", "面积", "体积", "重量", "温度", "存储单位",
            "进制转换", "汇率"};
    private Fragment[] mFragments = new Fragment[]{new LengthFragment(), new AreaFragment(),
            new VolumeFragment(), new WeightFragment(), new TemperatureFragment(),
            new StorageFragment(), new NumberFragment(), new ExchangeFragment()};

    public UnitPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Labels tabs that already exist rather than adding them, so the TabLayout needs at least
     * mTitles.length tabs. For a missing index getTabAt returns null.
     */
    public void setTitle(TabLayout tabLayout) {
        for (int i = 0; i < mTitles.length; i++) {
            tabLayout.getTabAt(i).setText(mTitles[i]);
        }
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments[position];
    }

    @Override
    public int getCount() {
        return mFragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }
}
