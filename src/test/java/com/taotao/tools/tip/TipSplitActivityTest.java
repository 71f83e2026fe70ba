/*
 * Drives the tip-splitting screen through the shared ToolScreens helpers. Each test fills the
 * bill, tip-percent and people fields, taps the calculate button, and then checks one of three
 * things: the result line, the sentence handed to text-to-speech, or the toast raised for bad
 * input.
 */
package com.taotao.tools.tip;

import static com.taotao.tools.ToolScreens.open;
import static com.taotao.tools.ToolScreens.text;
import static com.taotao.tools.ToolScreens.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.taotao.calculator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TipSplitActivityTest {

    @Test
    public void splitsBillWithTipAndRejectsZeroPeople() {
        TipSplitActivity a = open("小费AA", TipSplitActivity.class);
        // 100 with a 15% tip gives a tip of 15 and a total of 115. 115 / 3 = 38.333…, which is
        // shown with two decimals as 38.33.
        type(a, R.id.et_bill, "100", R.id.et_tip_percent, "15", R.id.et_people, "3");
        a.findViewById(R.id.btn_tip_calc).performClick();
        assertEquals(a.getString(R.string.tip_result_text, "15", "115", "38.33"),
                text(a, R.id.tv_tip_result));
        // The same figures must reach speech; the spoken text is read from the shadow of the last
        // TextToSpeech instance created.
        assertEquals("小费 15 元，合计 115 元，3 人平摊，每人应付 38.33 元",
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        // Only the people field is retyped, so bill 100 and tip 15 stay valid and the toast can
        // come from the zero count alone.
        type(a, R.id.et_people, "0");
        a.findViewById(R.id.btn_tip_calc).performClick();
        assertEquals(a.getString(R.string.tip_people_invalid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyOrUnparsableFieldAsksForInput() {
        TipSplitActivity a = open("小费AA", TipSplitActivity.class);
        type(a, R.id.et_bill, "", R.id.et_tip_percent, "15", R.id.et_people, "3");
        a.findViewById(R.id.btn_tip_calc).performClick();
        assertEquals(a.getString(R.string.input_required), ShadowToast.getTextOfLatestToast());
        // A lone point is no number either and must give the same prompt as an empty field.
        type(a, R.id.et_bill, ".");
        // Clearing toasts first makes the next assertion see a toast from this click, not the one
        // left by the first.
        ShadowToast.reset();
        a.findViewById(R.id.btn_tip_calc).performClick();
        assertEquals(a.getString(R.string.input_required), ShadowToast.getTextOfLatestToast());
        // Neither rejected click may write a result.
        assertEquals("", text(a, R.id.tv_tip_result));
    }
}
