/*
 * Stores the chosen orientation mode as an int preference and tells whether a mode needs the
 * overlay window. It also maps each mode to the ActivityInfo orientation constant used in the
 * overlay's layout params. The activity writes the mode, and the service reads it on every start
 * command.
 */
package com.taotao.tools.screenorient;

import android.content.Context;

import com.taotao.tools.utils.PreferenceUtils;

/** 持久化当前选中的横竖屏覆盖模式。 */
final class ScreenOrientPrefs {

    /** 不主动覆盖，跟随系统配置。 */
    static final int MODE_FOLLOW_SYSTEM = 0;
    /** 强制横屏（正向，类似 ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE）。 */
    static final int MODE_LANDSCAPE = 1;
    /** 强制横屏（反向，类似 ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE）。 */
    static final int MODE_REVERSE_LANDSCAPE = 2;
    /** 强制竖屏（正向，类似 ActivityInfo.SCREEN_ORIENTATION_PORTRAIT）。 */
    static final int MODE_PORTRAIT = 3;
    /** 强制竖屏（反向，类似 ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT）。 */
    static final int MODE_REVERSE_PORTRAIT = 4;
    /** 启用传感器跟随（类似 ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR）。 */
    static final int MODE_SENSOR = 5;

    /**
     * If this key is changed, previously stored values are no longer read, and getMode falls back
     * to FOLLOW_SYSTEM.
     */
    private static final String KEY_MODE = "screen_orient_mode";

    private ScreenOrientPrefs() {
    }

    static int getMode(Context ctx) {
        // When nothing is stored, the result is MODE_FOLLOW_SYSTEM, which means no overlay.
        return PreferenceUtils.getInt(ctx, KEY_MODE, MODE_FOLLOW_SYSTEM);
    }

    static void setMode(Context ctx, int mode) {
        PreferenceUtils.putInt(ctx, KEY_MODE, mode);
    }

    static boolean needsOverlay(int mode) {
        // Every value other than FOLLOW_SYSTEM counts as needing the overlay, including numbers
        // outside the defined 0 to 5.
        return mode != MODE_FOLLOW_SYSTEM;
    }

    /** 转换为 {@link android.view.WindowManager.LayoutParams#screenOrientation} 取值。 */
    static int toScreenOrientation(int mode) {
        // Any value outside 0 to 5 maps to SCREEN_ORIENTATION_UNSPECIFIED, the same result as
        // FOLLOW_SYSTEM.
        switch (mode) {
            case MODE_LANDSCAPE:
                return android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case MODE_REVERSE_LANDSCAPE:
                return android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case MODE_PORTRAIT:
                return android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case MODE_REVERSE_PORTRAIT:
                return android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case MODE_SENSOR:
                return android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
            case MODE_FOLLOW_SYSTEM:
            default:
                return android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }
}
