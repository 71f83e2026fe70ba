package com.taotao.tools.lifeclock;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter of the life clock: page i is the i-th fragment of the list it is given.
 */
public class LifeClockFragment extends FragmentPagerAdapter {

    private final List<Fragment> mList;

    public LifeClockFragment(FragmentManager fm, List<Fragment> list) {
        super(fm);
        mList = list;
    }

    @Override
    public Fragment getItem(int position) {
        return mList.get(position);
    }

    @Override
    public int getCount() {
        return mList.size();
    }
}
