/*
 * Drives the dead-pixel screen through ToolScreens.open and checks it end to end: the window is
 * fullscreen, the hint shows at first and is gone once the main looper has run three seconds, each
 * tap on the screen advances the solid background through a fixed colour cycle, and back finishes
 * the activity.
 */
package com.taotao.tools.deadpixel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.taotao.calculator.R;
import com.taotao.tools.ToolScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeadPixelActivityTest {

    @Test
    public void tapsCycleSolidColoursHintFadesBackLeaves() {
        DeadPixelActivity a = ToolScreens.open("坏点检测", DeadPixelActivity.class);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        View screen = a.findViewById(R.id.fl_dead_pixel);
        View hint = a.findViewById(R.id.tv_dead_pixel_hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, hint.getVisibility());

        // Each colour is asserted before its click, so six checks span five steps of the cycle;
        // the final red proves that black wraps round to red rather than stopping.
        int[] expected = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.RED};
        for (int color : expected) {
            assertEquals(color, ((ColorDrawable) screen.getBackground()).getColor());
            screen.performClick();
        }
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
