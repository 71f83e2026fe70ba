/*
 * Empty ViewModel base that BaseActivity.getViewModel requires of its type.
 */
package com.taotao.base;

import androidx.lifecycle.ViewModel;

public class BaseViewModel extends ViewModel {

    public BaseViewModel() {
    }

}
