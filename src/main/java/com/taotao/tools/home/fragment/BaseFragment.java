/*
 * Gives subclass fragments a getViewModel helper that fetches a BaseViewModel scoped to this
 * fragment, created by the application's AndroidViewModelFactory.
 */
package com.taotao.tools.home.fragment;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.taotao.base.BaseViewModel;

public class BaseFragment extends Fragment {

    protected <T extends BaseViewModel> T getViewModel(Class<T> tClass) {
        return new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getActivity().getApplication())).get(tClass);
    }

}
