/*
 * Tests the wheel-draw screen: the option rows in option_host, a spin and where the wheel stops,
 * and adding, removing and resetting options within their limits. rows reads each row's label in
 * order, and add types into the option field and taps add. The option list is saved, so reopening
 * the screen with open shows it as last changed.
 */
package com.taotao.tools.wheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taotao.calculator.R;
import com.taotao.tools.ToolScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WheelActivityTest {

    /**
     * The eight options a fresh or reset wheel shows, in this order.
     */
    private static final List<String> DEFAULTS =
            Arrays.asList("大吉", "中吉", "小吉", "吉", "末吉", "平", "小凶", "凶");

    private static WheelActivity open() {
        return ToolScreens.open("转盘抽签", WheelActivity.class);
    }

    private static List<String> rows(WheelActivity activity) {
        LinearLayout host = activity.findViewById(R.id.option_host);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < host.getChildCount(); i++) {
            out.add(((TextView) host.getChildAt(i).findViewById(R.id.tv_option)).getText().toString());
        }
        return out;
    }

    private static void add(WheelActivity activity, String option) {
        ((EditText) activity.findViewById(R.id.et_option)).setText(option);
        activity.findViewById(R.id.btn_add).performClick();
    }

    @Test
    public void spinStopsWithTheResultUnderThePointer() {
        WheelActivity activity = open();
        TextView result = activity.findViewById(R.id.tv_result);
        assertEquals(DEFAULTS, rows(activity));
        // While spinning, the result shows the spinning text and the spin button is disabled.
        activity.findViewById(R.id.btn_spin).performClick();
        assertEquals("转动中…", result.getText().toString());
        assertFalse(activity.findViewById(R.id.btn_spin).isEnabled());
        // Idling the main looper runs the spin to its end and shows the result.
        shadowOf(Looper.getMainLooper()).idle();

        String text = result.getText().toString();
        assertTrue(text, text.startsWith("结果："));
        // The result is "结果：" followed by the option; cutting off those three characters leaves
        // the option to look up.
        int winner = DEFAULTS.indexOf(text.substring(3));
        assertTrue(text, winner >= 0);
        assertTrue(activity.findViewById(R.id.btn_spin).isEnabled());
        // The winner's sector centre stands at 12 o'clock, where the pointer is.
        WheelView wheel = activity.findViewById(R.id.wheel_view);
        // The gap between the wheel's rotation and the rotation that puts the winner's centre at
        // the top is brought into 0 to 360; the + 360 and second % handle negatives, so -720.05
        // becomes 359.95. A value near 0 or near 360 means aligned.
        float turned = ((wheel.getRotation() - wheel.rotationForIndex(winner)) % 360f + 360f) % 360f;
        assertTrue("off by " + turned, turned < 0.1f || turned > 359.9f);
    }

    @Test
    public void addRemoveAndResetAreKeptAcrossRestarts() {
        WheelActivity activity = open();
        // A blank entry is refused like an empty one.
        add(activity, " ");
        assertEquals("请输入选项", ShadowToast.getTextOfLatestToast());
        // An option already on the wheel is refused.
        add(activity, "大吉");
        assertEquals("选项已存在", ShadowToast.getTextOfLatestToast());
        for (String s : new String[]{"A", "B", "C", "D"}) {
            add(activity, s);
        }
        // Eight defaults plus four reach the cap of 12, so E is refused and the count stays.
        assertEquals(12, rows(activity).size());
        add(activity, "E");
        assertEquals("最多 12 个选项", ShadowToast.getTextOfLatestToast());
        assertEquals(12, rows(activity).size());

        LinearLayout host = activity.findViewById(R.id.option_host);
        // The first row is removed eleven times. Ten removals succeed, 12 - 10 = 2 leaves C and D,
        // and the eleventh hits the minimum of 2.
        for (int i = 0; i < 11; i++) {
            host.getChildAt(0).findViewById(R.id.btn_remove).performClick();
        }
        assertEquals("至少保留 2 个选项", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("C", "D"), rows(activity));
        // A second screen reads the same saved list.
        assertEquals(Arrays.asList("C", "D"), rows(open()));

        // Reset restores the defaults and the result's prompt, and saves them, as the next open
        // shows.
        activity.findViewById(R.id.btn_reset).performClick();
        assertEquals(DEFAULTS, rows(activity));
        assertEquals("点击开始抽签", ((TextView) activity.findViewById(R.id.tv_result)).getText().toString());
        assertEquals(DEFAULTS, rows(open()));
    }
}
