/*
 * Shows and hides the soft keyboard through InputMethodManager and checks whether text parses as a
 * number.
 */
package com.taotao.tools.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * @Description InputUtil
 */
public class InputUtil {

    /**
     * 显示软键盘
     */
    public static void showInput(Context context, EditText editText) {
        // Focus comes first so the keyboard attaches to this field; SHOW_IMPLICIT marks the
        // request as not coming directly from the user.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * 关闭软键盘
     */
    public static void hideInput(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor's window token covers whichever view holds focus; if the decor does not exist
        // yet, nothing is hidden.
        View focusView = activity.getWindow().peekDecorView();
        if (null != focusView) {
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    /**
     * 是否为数字：空串、单独的 "." 或 "-" 都不是
     */
    public static boolean isNumber(CharSequence text) {
        try {
            // Accepts anything Double.parseDouble accepts, such as "1e3", " 2 " or "NaN"; a null
            // text throws NullPointerException from toString.
            Double.parseDouble(text.toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
