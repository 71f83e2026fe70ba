/*
 * Saves and restores the size tool's sex, height, weight, selected tab and chart category through
 * PreferenceUtils under fixed keys. Height and weight are stored as raw strings, so callers must
 * parse and validate them. The defaults when nothing is saved are male, empty strings, tab 0 and
 * CAT_TOP.
 */
package com.taotao.tools.clothsize;

import android.content.Context;

import com.taotao.tools.utils.PreferenceUtils;

final class ClothSizePrefs {

    /**
     * These key strings identify saved values, so renaming one makes earlier saved values
     * unreachable.
     */
    private static final String KEY_MALE = "cloth_size_male";
    private static final String KEY_HEIGHT = "cloth_size_height";
    private static final String KEY_WEIGHT = "cloth_size_weight";
    private static final String KEY_TAB = "cloth_size_tab";
    private static final String KEY_CAT = "cloth_size_cat";

    private ClothSizePrefs() {
    }

    static boolean isMale(Context context) {
        return PreferenceUtils.getBoolean(context, KEY_MALE, true);
    }

    static void setMale(Context context, boolean male) {
        PreferenceUtils.putBoolean(context, KEY_MALE, male);
    }

    /**
     * The default is an empty string rather than a number, so callers must handle an unset value
     * before parsing.
     */
    static String getHeight(Context context) {
        return PreferenceUtils.getString(context, KEY_HEIGHT, "");
    }

    static void setHeight(Context context, String value) {
        PreferenceUtils.putString(context, KEY_HEIGHT, value);
    }

    static String getWeight(Context context) {
        return PreferenceUtils.getString(context, KEY_WEIGHT, "");
    }

    static void setWeight(Context context, String value) {
        PreferenceUtils.putString(context, KEY_WEIGHT, value);
    }

    static int getTab(Context context) {
        return PreferenceUtils.getInt(context, KEY_TAB, 0);
    }

    static void setTab(Context context, int tab) {
        PreferenceUtils.putInt(context, KEY_TAB, tab);
    }

    /**
     * The stored int is not range-checked here; SizeChartData.table treats any unknown value as
     * tops.
     */
    static int getCategory(Context context) {
        return PreferenceUtils.getInt(context, KEY_CAT, SizeChartData.CAT_TOP);
    }

    static void setCategory(Context context, int category) {
        PreferenceUtils.putInt(context, KEY_CAT, category);
    }
}
