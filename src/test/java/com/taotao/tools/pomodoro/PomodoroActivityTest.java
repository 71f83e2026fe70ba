/*
 * Runs the focus timer on Robolectric's paused main looper, advancing simulated time with millis
 * instead of waiting. Both tests first save a one-minute work length, then drive the start/pause
 * and skip buttons and read the mode, remaining time, button label and the today/total/session
 * counters. One test covers pausing, the end of a work segment and the settings range check; the
 * other covers which break follows and which segments are counted.
 */
package com.taotao.tools.pomodoro;

import static com.taotao.tools.ToolScreens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.taotao.calculator.R;
import com.taotao.tools.ToolScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PomodoroActivityTest {

    /** Lets time pass; the screen polls every 200 ms, so a new second shows up to 200 ms late. */
    private static void millis(long ms) {
        // idleFor moves the looper's clock forward and runs every task falling due in that span,
        // including the screen's polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Opens the timer with one-minute work segments saved in its settings. */
    private static PomodoroActivity openWithOneMinuteWork() {
        PomodoroActivity activity = ToolScreens.open("番茄钟", PomodoroActivity.class);
        assertEquals("25:00", text(activity, R.id.tv_time));
        ((EditText) activity.findViewById(R.id.et_work)).setText("1");
        activity.findViewById(R.id.btn_save_settings).performClick();
        assertEquals("设置已保存", ShadowToast.getTextOfLatestToast());
        assertEquals("01:00", text(activity, R.id.tv_time));
        return activity;
    }

    @Test
    public void aMinuteOfWorkWithAPauseEndsInTheShortBreak() {
        PomodoroActivity activity = openWithOneMinuteWork();
        activity.findViewById(R.id.btn_start).performClick();
        assertEquals("暂停", text(activity, R.id.btn_start));
        // 30 s of work plus one 200 ms poll, so 00:30 is already shown.
        millis(30_200);
        assertEquals("00:30", text(activity, R.id.tv_time));
        activity.findViewById(R.id.btn_start).performClick();
        assertEquals("继续", text(activity, R.id.btn_start));
        millis(20_000);
        // Twenty seconds spent paused leave the time unchanged, so paused time is not counted.
        assertEquals("00:30", text(activity, R.id.tv_time));
        activity.findViewById(R.id.btn_start).performClick();
        // The remaining 30 s plus one poll end the segment.
        millis(30_200);

        assertEquals("专注完成，休息一下吧", ShadowToast.getTextOfLatestToast());
        assertEquals("短休息", text(activity, R.id.tv_mode));
        assertEquals("05:00", text(activity, R.id.tv_time));
        assertEquals("开始", text(activity, R.id.btn_start));
        assertEquals("今日 1 个　累计 1 个　本次 1 个", text(activity, R.id.tv_stats));

        activity.findViewById(R.id.btn_skip).performClick();
        assertEquals("专注", text(activity, R.id.tv_mode));
        assertEquals("01:00", text(activity, R.id.tv_time));

        ((EditText) activity.findViewById(R.id.et_short)).setText("31");
        // 31 is past the 1–30 short-break range, so saving is refused.
        activity.findViewById(R.id.btn_save_settings).performClick();
        assertEquals("请输入有效时长：专注 1–90、短休息 1–30、长休息 1–45 分钟",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyFourthFinishedWorkLeadsToTheLongBreakAndSkippedWorkIsNotCounted() {
        PomodoroActivity activity = openWithOneMinuteWork();
        activity.findViewById(R.id.btn_skip).performClick();
        assertEquals("短休息", text(activity, R.id.tv_mode));
        // A skipped work segment moves on to the break but adds nothing to the counters.
        assertEquals("今日 0 个　累计 0 个　本次 0 个", text(activity, R.id.tv_stats));
        activity.findViewById(R.id.btn_skip).performClick();
        for (int i = 1; i <= 4; i++) {
            assertEquals("专注", text(activity, R.id.tv_mode));
            activity.findViewById(R.id.btn_start).performClick();
            millis(61_000);
            // Only finished segments decide the long break, so it follows the fourth finished one
            // even though a skipped one came first.
            assertEquals(i < 4 ? "短休息" : "长休息", text(activity, R.id.tv_mode));
            activity.findViewById(R.id.btn_skip).performClick();
        }
        assertEquals("今日 4 个　累计 4 个　本次 4 个", text(activity, R.id.tv_stats));
    }
}
