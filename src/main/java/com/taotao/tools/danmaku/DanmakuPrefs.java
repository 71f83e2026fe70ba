/*
 * Stores the text board settings through PreferenceUtils as static get/set pairs under fixed keys.
 * It also defines the size, speed and mode level constants and maps size levels to sp and speed
 * levels to pixels per second. Unset values read as empty text, white text, black background,
 * large size, normal speed, scroll-left and no mirror. The class cannot be instantiated.
 */
package com.taotao.tools.danmaku;

import android.content.Context;
import android.graphics.Color;

import com.taotao.tools.utils.PreferenceUtils;

/** 弹幕牌设置持久化 */
final class DanmakuPrefs {

    /**
     * Stored key names; renaming one makes previously saved values unreadable.
     */
    private static final String KEY_TEXT = "danmaku_text";
    private static final String KEY_TEXT_COLOR = "danmaku_text_color";
    private static final String KEY_BG_COLOR = "danmaku_bg_color";
    private static final String KEY_SIZE = "danmaku_size";
    private static final String KEY_SPEED = "danmaku_speed";
    private static final String KEY_MODE = "danmaku_mode";
    private static final String KEY_MIRROR = "danmaku_mirror";

    /** 文字大小等级 */
    static final int SIZE_S = 0;
    /**
     * Size levels double as chip indices in DanmakuActivity's size row.
     */
    static final int SIZE_M = 1;
    static final int SIZE_L = 2;
    static final int SIZE_XL = 3;

    /** 滚动速度等级（越大越快） */
    static final int SPEED_SLOW = 0;
    static final int SPEED_NORMAL = 1;
    static final int SPEED_FAST = 2;

    /**
     * Mode values double as chip indices in the editor's mode row, in this order.
     */
    static final int MODE_SCROLL_LEFT = 0;
    static final int MODE_SCROLL_RIGHT = 1;
    static final int MODE_STATIC = 2;

    private DanmakuPrefs() {
    }

    static String getText(Context context) {
        return PreferenceUtils.getString(context, KEY_TEXT, "");
    }

    static void setText(Context context, String text) {
        PreferenceUtils.putString(context, KEY_TEXT, text);
    }

    static int getTextColor(Context context) {
        return PreferenceUtils.getInt(context, KEY_TEXT_COLOR, Color.WHITE);
    }

    static void setTextColor(Context context, int color) {
        PreferenceUtils.putInt(context, KEY_TEXT_COLOR, color);
    }

    static int getBgColor(Context context) {
        return PreferenceUtils.getInt(context, KEY_BG_COLOR, Color.BLACK);
    }

    static void setBgColor(Context context, int color) {
        PreferenceUtils.putInt(context, KEY_BG_COLOR, color);
    }

    static int getSize(Context context) {
        return PreferenceUtils.getInt(context, KEY_SIZE, SIZE_L);
    }

    static void setSize(Context context, int size) {
        PreferenceUtils.putInt(context, KEY_SIZE, size);
    }

    static int getSpeed(Context context) {
        return PreferenceUtils.getInt(context, KEY_SPEED, SPEED_NORMAL);
    }

    static void setSpeed(Context context, int speed) {
        PreferenceUtils.putInt(context, KEY_SPEED, speed);
    }

    static int getMode(Context context) {
        return PreferenceUtils.getInt(context, KEY_MODE, MODE_SCROLL_LEFT);
    }

    static void setMode(Context context, int mode) {
        PreferenceUtils.putInt(context, KEY_MODE, mode);
    }

    static boolean isMirror(Context context) {
        return PreferenceUtils.getBoolean(context, KEY_MIRROR, false);
    }

    static void setMirror(Context context, boolean mirror) {
        PreferenceUtils.putBoolean(context, KEY_MIRROR, mirror);
    }

    /**
     * Any unknown level falls back to the large size; e.g. a stored 7 renders at 96sp.
     */
    static float sizeSp(int level) {
        switch (level) {
            case SIZE_S:
                return 48f;
            case SIZE_M:
                return 72f;
            case SIZE_XL:
                return 140f;
            case SIZE_L:
            default:
                return 96f;
        }
    }

    /**
     * Unknown levels fall back to the normal 160px per second; at the slow 80, an 800px-wide
     * screen takes 10 seconds to cross.
     */
    static float speedPxPerSec(int level) {
        switch (level) {
            case SPEED_SLOW:
                return 80f;
            case SPEED_FAST:
                return 260f;
            case SPEED_NORMAL:
            default:
                return 160f;
        }
    }
}
