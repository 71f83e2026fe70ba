/*
 * Opens the 翻页时钟 screen and checks that it is fullscreen, keeps the screen on, and shows the
 * current wall-clock time in hour, minute and second cards that change once a real second has
 * passed.
 */
package com.taotao.tools.flipclock;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import com.taotao.calculator.R;
import com.taotao.tools.ToolScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.LocalTime;

@RunWith(RobolectricTestRunner.class)
public class FlipClockActivityTest {

    private static String text(FlipClockActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The cards' time, checked against the wall clock (which the looper does not drive). */
    private static String assertShowsNow(FlipClockActivity a, int toleranceSeconds) {
        String shown = text(a, R.id.tv_hour) + ":" + text(a, R.id.tv_minute) + ":" + text(a, R.id.tv_second);
        // The difference wraps at midnight: a shown 23:59:59 against a current 00:00:02 gives d =
        // 86397, and 86400 − d = 3 seconds.
        int d = Math.abs(LocalTime.now().toSecondOfDay() - LocalTime.parse(shown).toSecondOfDay());
        assertTrue(shown + " vs " + LocalTime.now(), Math.min(d, 86400 - d) <= toleranceSeconds);
        return shown;
    }

    @Test
    public void showsTheTimeFullScreenAndAdvancesEachSecond() throws Exception {
        FlipClockActivity a = ToolScreens.open("翻页时钟", FlipClockActivity.class);
        int flags = a.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        String first = assertShowsNow(a, 10);

        // The cards follow the real clock, which the looper does not advance, so the thread really
        // sleeps for over a second before the looper runs the next tick.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(first, assertShowsNow(a, 10));
    }
}
