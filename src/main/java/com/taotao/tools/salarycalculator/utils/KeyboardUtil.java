/*
 * Static helpers that ask the system input-method service to show or hide the soft keyboard for an
 * EditText and to report whether an input method is active. Each method looks up
 * InputMethodManager from the passed Context on every call and keeps no state. Callers supply only
 * a Context and, where asked, the EditText whose window token or focus the request targets.
 */
package com.taotao.tools.salarycalculator.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public final class KeyboardUtil {

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private KeyboardUtil() {
    }

    public static void open(Context context, EditText editText) {
        InputMethodManager inputMethodManager =
                (InputMethodManager)context. getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, 0);
    }

    public static void close(Context context, EditText editText) {
        InputMethodManager inputMethodManager =
                (InputMethodManager)context. getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding goes through the EditText's window token, so the field has to be attached to a
        // window for the request to act on it.
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static boolean isShow(Context context) {
        InputMethodManager inputMethodManager =
                (InputMethodManager)context. getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive()) {
            return true;
        }
        return false;
    }
    public static boolean isShow(Context context,EditText editText) {
        InputMethodManager inputMethodManager =
                (InputMethodManager)context. getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive(editText)) {
            return true;
        }
        return false;
    }
    /**
     * Sends the same request as close, with flag 0, but hands back the boolean that the input
     * method manager returns for it.
     */
    public static boolean hideKeyboard(Context context,EditText editText) {
        InputMethodManager inputMethodManager =
                (InputMethodManager)context. getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0)) {
            return  true;
        }
        return  false;
    }
}
