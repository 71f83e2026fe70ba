package com.taotao.tools.eyecare;

import android.content.Context;

import com.taotao.tools.utils.PreferenceUtils;

/** Keeps whether the eye-care filter is on and its strength (0..100). */
final class EyeCarePrefs {

    private static final String KEY_ON = "eye_care_on";
    private static final String KEY_STRENGTH = "eye_care_strength";
    static final int DEFAULT_STRENGTH = 40;

    private EyeCarePrefs() {
    }

    static boolean isOn(Context ctx) {
        return PreferenceUtils.getBoolean(ctx, KEY_ON, false);
    }

    static void setOn(Context ctx, boolean on) {
        PreferenceUtils.putBoolean(ctx, KEY_ON, on);
    }

    static int getStrength(Context ctx) {
        return PreferenceUtils.getInt(ctx, KEY_STRENGTH, DEFAULT_STRENGTH);
    }

    static void setStrength(Context ctx, int strength) {
        PreferenceUtils.putInt(ctx, KEY_STRENGTH, strength);
    }

    /** A warm amber whose opacity grows with the strength, up to about 70% at 100. */
    static int filterColor(int strength) {
        int alpha = Math.round(strength * 180 / 100f);
        return (alpha << 24) | 0xFF9E3D;
    }
}
