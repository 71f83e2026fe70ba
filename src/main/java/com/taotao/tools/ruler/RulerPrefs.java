/*
 * Stores the ruler calibration scale as one float in a private preferences file, returning 1 when
 * nothing has been saved yet.
 */
package com.taotao.tools.ruler;

import android.content.Context;
import android.content.SharedPreferences;

/** Persists the screen-ruler calibration (a multiplier on the nominal px density). */
public final class RulerPrefs {
    private static final String NAME = "ruler_prefs";
    private static final String KEY_SCALE = "scale";

    private RulerPrefs() {}

    public static float getScale(Context c) {
        return prefs(c).getFloat(KEY_SCALE, 1f);
    }

    public static void setScale(Context c, float scale) {
        // apply() writes to disk in the background, but later getScale reads in this process see
        // the new value at once.
        prefs(c).edit().putFloat(KEY_SCALE, scale).apply();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
