/*
 * Inflates a grid screen once and caches the root, so later onCreateView calls return the same
 * view. It attaches a HomeGridViewAdapter that starts with a null list, which the adapter shows as
 * an empty grid. It also obtains a HomeModel scoped to this fragment through
 * BaseFragment.getViewModel.
 */
package com.taotao.tools.home.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taotao.calculator.R;
import com.taotao.tools.home.adapter.HomeGridViewAdapter;
import com.taotao.tools.home.viewmodel.HomeModel;

public class SecondScreenFragment extends BaseFragment {

    private GridView mGridView;
    private View fragmentView;
    private HomeModel mHomeModel;
    private FrameLayout fl_ad_layout;
    private HomeGridViewAdapter mGridViewAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_second_screen, container, false);
            initView();
        }
        return fragmentView;
    }

    private void initView() {
        fl_ad_layout = fragmentView.findViewById(R.id.fl_ad_layout);
        mGridView = fragmentView.findViewById(R.id.gridView);
        // A null list is allowed here; the adapter reports zero items until setData supplies one.
        mGridViewAdapter = new HomeGridViewAdapter(getActivity(), null);
        mGridView.setAdapter(mGridViewAdapter);

        mHomeModel = getViewModel(HomeModel.class);
    }
}
