/*
 * View model exposing first-screen icons as LiveData.
 */
package com.taotao.tools.home.viewmodel;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import com.taotao.base.BaseViewModel;
import com.taotao.tools.home.manager.FunctionManager;
import com.taotao.tools.home.viewmodel.entity.Icon;

import java.util.List;

public class HomeModel extends BaseViewModel {

    private MutableLiveData<List<Icon>> firstScreenLiveData = new MutableLiveData<>();


    /**
     * Each call replaces the value synchronously through setValue, so it must run on the main
     * thread, and it returns the same LiveData instance every time.
     */
    public MutableLiveData<List<Icon>> getFirstScreenData(Context context) {
        firstScreenLiveData.setValue(FunctionManager.getMgr(context).getFirstScreenIcons());
        return firstScreenLiveData;
    }
}
