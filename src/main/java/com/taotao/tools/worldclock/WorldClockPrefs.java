package com.taotao.tools.worldclock;

import android.content.Context;
import android.text.TextUtils;

import com.taotao.tools.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The reference zone and the ordered list of shown zones. The list is stored as zone ids joined
 * by commas; nothing stored gives the defaults, never null.
 */
final class WorldClockPrefs {

    private static final String KEY_REFERENCE = "world_clock_reference";
    private static final String KEY_SELECTED = "world_clock_selected";
    private static final String DEFAULT_REFERENCE = "Asia/Shanghai";

    private WorldClockPrefs() {
    }

    static String getReference(Context context) {
        String id = PreferenceUtils.getString(context, KEY_REFERENCE, DEFAULT_REFERENCE);
        return TextUtils.isEmpty(id) ? DEFAULT_REFERENCE : id;
    }

    static void setReference(Context context, String zoneId) {
        PreferenceUtils.putString(context, KEY_REFERENCE, zoneId);
    }

    /** Returns a new list the caller may change. */
    static List<String> getSelected(Context context) {
        String raw = PreferenceUtils.getString(context, KEY_SELECTED, "");
        if (TextUtils.isEmpty(raw)) {
            return new ArrayList<>(Arrays.asList(WorldCityCatalog.DEFAULT_IDS));
        }
        return new ArrayList<>(Arrays.asList(raw.split(",")));
    }

    static void setSelected(Context context, List<String> zoneIds) {
        PreferenceUtils.putString(context, KEY_SELECTED, TextUtils.join(",", zoneIds));
    }
}
