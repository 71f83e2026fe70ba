/*
 * Measures with the screen ruler by sending synthetic touch events to its view and reading the
 * readout while the finger is down. Calibration goes through the dialog opened from the toolbar.
 * The typed length of the 5 cm bar scales later readings, stays in effect for a new RulerActivity,
 * compounds with earlier calibrations and is clamped; the neutral button restores the default
 * scale.
 */
package com.taotao.tools.ruler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.taotao.calculator.R;
import com.taotao.tools.ToolScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A screen wide enough for the 5 cm reference bar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class RulerActivityTest {

    private static RulerActivity open() {
        return ToolScreens.open("屏幕尺子", RulerActivity.class);
    }

    /** Touches the ruler at (cmX, cmY) of uncalibrated centimetres from its origin; the readout. */
    private static String touch(RulerActivity activity, float cmX, float cmY) {
        float density = activity.getResources().getDisplayMetrics().density;
        // An inch is 2.54 cm, so xdpi / 2.54 gives pixels per centimetre; the vertical offset uses
        // it too, so both axes assume the same pixel size.
        float pxPerCm = activity.getResources().getDisplayMetrics().xdpi / 2.54f;
        View ruler = activity.findViewById(R.id.ruler);
        // The dp offsets put a zero-centimetre touch at the ruler's origin. The readout is read
        // before ACTION_UP because lifting the finger brings the hint back.
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                46 * density + cmX * pxPerCm, 52 * density + cmY * pxPerCm, 0));
        String shown = ((TextView) activity.findViewById(R.id.tv_ruler_readout)).getText().toString();
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        return shown;
    }

    /** Opens the calibration dialog, types the measured length and presses one of its buttons. */
    private static String calibrate(RulerActivity activity, String measured, int button) {
        activity.findViewById(R.id.tv_toolbar_right).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The input is reached as the first child of the first child of the dialog's custom area,
        // so this depends on how the screen builds the dialog.
        ViewGroup holder = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        EditText input = (EditText) holder.getChildAt(0);
        input.setText(measured);
        dialog.getButton(button).performClick();
        // Running posted work lets the toast and the saved scale appear before the test checks
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    @Test
    public void touchReadsCentimetresAndCalibrationScalesThem() {
        RulerActivity activity = open();
        TextView readout = activity.findViewById(R.id.tv_ruler_readout);
        assertEquals("按住屏幕测量", readout.getText().toString());
        assertEquals("横向 2.00 cm　纵向 1.00 cm", touch(activity, 2, 1));
        assertEquals("按住屏幕测量", readout.getText().toString());

        assertEquals("用真尺量紫色线段（应为 5 厘米），输入实测长度",
                calibrate(activity, "4.5", DialogInterface.BUTTON_POSITIVE));
        assertEquals("校准已保存", ShadowToast.getTextOfLatestToast());
        // Scale 5 / 4.5: a nominal 2 cm now reads 1.80 cm, here and on the next visit.
        assertEquals("横向 1.80 cm　纵向 0.90 cm", touch(activity, 2, 1));
        assertEquals("横向 1.80 cm　纵向 0.90 cm", touch(open(), 2, 1));

        // The neutral button resets even with nothing typed.
        calibrate(activity, "", DialogInterface.BUTTON_NEUTRAL);
        assertEquals("已恢复默认刻度", ShadowToast.getTextOfLatestToast());
        assertEquals("横向 2.00 cm　纵向 1.00 cm", touch(activity, 2, 1));
    }

    @Test
    public void badEntriesAreRefusedAndTheScaleStaysInBounds() {
        RulerActivity activity = open();
        for (String bad : new String[]{"", "abc", "0.4", "30.5"}) {
            // Cleared each round so a missing toast cannot pass on an earlier one's text; the bad
            // entry serves as the assertion message.
            ShadowToast.reset();
            calibrate(activity, bad, DialogInterface.BUTTON_POSITIVE);
            assertEquals(bad, "请输入 0.5–30 之间的长度", ShadowToast.getTextOfLatestToast());
        }
        assertEquals("横向 2.00 cm　纵向 1.00 cm", touch(activity, 2, 1));
        // Calibrations compound: twice 5 / 4.5.
        calibrate(activity, "4.5", DialogInterface.BUTTON_POSITIVE);
        calibrate(activity, "4.5", DialogInterface.BUTTON_POSITIVE);
        // 2 × (4.5 / 5)² = 1.62 and 1 × 0.81 = 0.81.
        assertEquals("横向 1.62 cm　纵向 0.81 cm", touch(activity, 2, 1));
        // 5 / 0.5 would make it 10 times larger; it stops at 2.5.
        calibrate(activity, "0.5", DialogInterface.BUTTON_POSITIVE);
        // Readings are nominal centimetres divided by the scale. (5 / 4.5)² ≈ 1.23 times 10 would
        // pass 2.5, so 2 / 2.5 = 0.80 and 1 / 2.5 = 0.40.
        assertEquals("横向 0.80 cm　纵向 0.40 cm", touch(activity, 2, 1));
        // Left of the origin shows the hint.
        assertEquals("按住屏幕测量", touch(activity, -0.5f, 1));
    }
}
