/*
 * Keeps the timer settings and finished-work counts in preferences through PreferenceUtils, as
 * static helpers for the activity. Each duration getter and its setter clamp to the same range, so
 * out-of-range stored values are corrected on read. durationSeconds converts a mode into seconds.
 * The daily count is tied to a stored day string: getTodayCount resets it when the day changes,
 * and addCompleted builds on that reset.
 */
package com.taotao.tools.pomodoro;

import android.content.Context;

import com.taotao.tools.utils.PreferenceUtils;

import java.util.Calendar;

/**
 * 番茄钟设置与统计持久化工具类（基于 {@link PreferenceUtils}）。
 * <p>
 * 统计（今日完成数、累计完成数）只针对工作段，今日数按自然日自动归零。
 */
final class PomodoroPrefs {

    /**
     * Mode ids; durationSeconds treats any other value as work.
     */
    static final int MODE_WORK = 0;
    static final int MODE_SHORT = 1;
    static final int MODE_LONG = 2;

    private static final String KEY_WORK = "pomodoro_work_min";
    private static final String KEY_SHORT = "pomodoro_short_min";
    private static final String KEY_LONG = "pomodoro_long_min";
    private static final String KEY_ROUNDS = "pomodoro_rounds";
    private static final String KEY_TODAY = "pomodoro_today";
    private static final String KEY_TODAY_COUNT = "pomodoro_today_count";
    private static final String KEY_TOTAL = "pomodoro_total_count";

    private PomodoroPrefs() {
    }

    static int getWorkMinutes(Context context) {
        return clamp(PreferenceUtils.getInt(context, KEY_WORK, 25), 1, 90);
    }

    static void setWorkMinutes(Context context, int minutes) {
        PreferenceUtils.putInt(context, KEY_WORK, clamp(minutes, 1, 90));
    }

    static int getShortBreakMinutes(Context context) {
        return clamp(PreferenceUtils.getInt(context, KEY_SHORT, 5), 1, 30);
    }

    static void setShortBreakMinutes(Context context, int minutes) {
        PreferenceUtils.putInt(context, KEY_SHORT, clamp(minutes, 1, 30));
    }

    static int getLongBreakMinutes(Context context) {
        return clamp(PreferenceUtils.getInt(context, KEY_LONG, 15), 1, 45);
    }

    static void setLongBreakMinutes(Context context, int minutes) {
        PreferenceUtils.putInt(context, KEY_LONG, clamp(minutes, 1, 45));
    }

    /**
     * The lower bound of 2 means the activity's modulo by this value never divides by zero.
     */
    static int getRoundsBeforeLong(Context context) {
        return clamp(PreferenceUtils.getInt(context, KEY_ROUNDS, 4), 2, 8);
    }

    static void setRoundsBeforeLong(Context context, int rounds) {
        PreferenceUtils.putInt(context, KEY_ROUNDS, clamp(rounds, 2, 8));
    }

    /**
     * 返回今日已完成番茄数，若跨天则自动归零。
     */
    static int getTodayCount(Context context) {
        // Reading has a side effect: on the first call of a new day it stores that day and writes
        // a zero count.
        String today = dayKey();
        String saved = PreferenceUtils.getString(context, KEY_TODAY, "");
        if (!today.equals(saved)) {
            PreferenceUtils.putString(context, KEY_TODAY, today);
            PreferenceUtils.putInt(context, KEY_TODAY_COUNT, 0);
            return 0;
        }
        return PreferenceUtils.getInt(context, KEY_TODAY_COUNT, 0);
    }

    /**
     * 完成一个工作段时调用，同步更新今日数与累计数。
     */
    static void addCompleted(Context context) {
        // getTodayCount handles a day change first, so the first completion of a new day stores 1
        // instead of adding to the previous day's count.
        int today = getTodayCount(context) + 1;
        PreferenceUtils.putString(context, KEY_TODAY, dayKey());
        PreferenceUtils.putInt(context, KEY_TODAY_COUNT, today);
        PreferenceUtils.putInt(context, KEY_TOTAL,
                PreferenceUtils.getInt(context, KEY_TOTAL, 0) + 1);
    }

    static int getTotalCount(Context context) {
        return PreferenceUtils.getInt(context, KEY_TOTAL, 0);
    }

    static int durationSeconds(Context context, int mode) {
        int minutes;
        switch (mode) {
            case MODE_SHORT:
                minutes = getShortBreakMinutes(context);
                break;
            case MODE_LONG:
                minutes = getLongBreakMinutes(context);
                break;
            case MODE_WORK:
            default:
                minutes = getWorkMinutes(context);
        }
        // E.g. the default 25 work minutes gives 1500 seconds.
        return minutes * 60;
    }

    /**
     * Built from local calendar fields with a 1-based month and no zero padding; it is only
     * compared for equality, never parsed.
     */
    private static String dayKey() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-"
                + c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Returns min when value is below it and max when it is above.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
