package com.taotao.tools.calculator.voice;

import android.content.Context;

import com.taotao.tools.utils.PreferenceUtils;

/**
 * The app-wide voice read-out switch (Settings → 语音播报). Kept in the shared prefs file of
 * {@link PreferenceUtils}; voice is on until the user turns it off.
 */
public final class VoicePrefs {

    static final String KEY_VOICE_ENABLED = "voice_enabled";

    private VoicePrefs() {
    }

    public static boolean isEnabled(Context context) {
        if (context == null) {
            return false;
        }
        return PreferenceUtils.getBoolean(context, KEY_VOICE_ENABLED, true);
    }

    public static void setEnabled(Context context, boolean enabled) {
        if (context == null) {
            return;
        }
        PreferenceUtils.putBoolean(context, KEY_VOICE_ENABLED, enabled);
    }
}
