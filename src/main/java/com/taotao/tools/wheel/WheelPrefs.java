/*
 * Stores the wheel options as a JSON array string under one preference key. On reading, entries
 * are trimmed and blanks and repeats are dropped. The eight defaults are used when nothing is
 * stored or fewer than two entries survive.
 */
package com.taotao.tools.wheel;

import android.content.Context;
import android.text.TextUtils;

import com.taotao.tools.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

/** 转盘选项持久化（JSON）。 */
final class WheelPrefs {

    private static final String KEY_OPTIONS = "wheel_lot_options";

    static final List<String> DEFAULTS =
            Arrays.asList("大吉", "中吉", "小吉", "吉", "末吉", "平", "小凶", "凶");

    private WheelPrefs() {
    }

    static List<String> getOptions(Context context) {
        List<String> result = new ArrayList<>();
        String raw = PreferenceUtils.getString(context, KEY_OPTIONS, "");
        if (TextUtils.isEmpty(raw)) {
            result.addAll(DEFAULTS);
            return result;
        }
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                // Entries are trimmed before the duplicate check, so " A" and "A" count as one.
                String item = array.optString(i, "").trim();
                if (!TextUtils.isEmpty(item) && !result.contains(item)) {
                    result.add(item);
                }
            }
        } catch (Exception ignored) {
        }
        if (result.size() < 2) {
            result.clear();
            result.addAll(DEFAULTS);
        }
        return result;
    }

    /**
     * Writes entries in list order without filtering; cleanup happens on read.
     */
    static void setOptions(Context context, List<String> options) {
        JSONArray array = new JSONArray();
        for (String option : options) {
            array.put(option);
        }
        PreferenceUtils.putString(context, KEY_OPTIONS, array.toString());
    }
}
