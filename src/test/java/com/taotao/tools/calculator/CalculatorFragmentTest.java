/*
 * Drives the calculator tab on the main screen by finding keypad buttons by their labels and
 * clicking them, then reads the result line, the spoken text and the history. press() fails on the
 * first label it cannot find on the grid, so a renamed key shows up as "no key" plus that label.
 * History is checked both in the list's adapter and in CalcHistoryStore.
 */
package com.taotao.tools.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taotao.calculator.R;
import com.taotao.tools.home.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The calculator tab, keyed as a user would on the main screen's first page. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorFragmentTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        // Each test builds its own MainActivity, whose first page holds the calculator.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void press(String... keys) {
        GridLayout grid = activity.findViewById(R.id.gl_keys);
        for (String key : keys) {
            boolean found = false;
            for (int i = 0; i < grid.getChildCount(); i++) {
                // Each child of the key grid is cast to Button, so the grid must hold only
                // buttons.
                Button b = (Button) grid.getChildAt(i);
                if (b.getText().toString().equals(key)) {
                    b.performClick();
                    found = true;
                    break;
                }
            }
            assertTrue("no key " + key, found);
        }
    }

    private String result() {
        return ((TextView) activity.findViewById(R.id.tv_result)).getText().toString();
    }

    private ListView history() {
        return activity.findViewById(R.id.lv_history);
    }

    @Test
    public void evaluatesWithPrecedenceAndFactorialAndKeepsHistory() {
        // × binds tighter than +, so 1+2×3 gives 7 and not 9.
        press("1", "+", "2", "×", "3", "=");
        assertEquals("7", result());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("等于7", shadowOf(tts).getLastSpokenText());
        // (2+3)! is 5! = 120; "C" clears the entry but leaves the history intact.
        press("C", "(", "2", "+", "3", ")", "!", "=");
        assertEquals("120", result());

        assertEquals(2, history().getAdapter().getCount());
        // Index 1 holds the first calculation, so the newest entry sits at index 0.
        assertEquals("1+2×3 = 7", history().getAdapter().getItem(1).toString());

        activity.findViewById(R.id.tv_clear_history).performClick();
        assertEquals(0, history().getAdapter().getCount());
    }

    @Test
    public void aFunctionTakesTheNextOperandAndBigWholeNumbersShowInFull() {
        // √ takes only the next operand: √9 + 7 = 3 + 7 = 10.
        press("√", "9", "+", "7", "=");
        assertEquals("10", result());
        press("C", "2", "5", "!", "=");
        // The expected text for 25! is written out in full digits, with no exponent notation.
        assertEquals("15511210043330986000000000", result());
    }

    @Test
    public void divisionByZeroShowsErrorAndAddsNoHistory() {
        press("1", "÷", "0", "=");
        assertTrue(result().contains("输入有误"));
        assertEquals(0, history().getAdapter().getCount());
        assertEquals(0, CalcHistoryStore.load(activity).size());
    }

    @Test
    public void operatorAfterResultContinuesAndDigitStartsOver() {
        // An operator pressed after "=" uses the result 5 as its left operand (5×4 = 20); a digit
        // pressed after "=" starts a new expression.
        press("2", "+", "3", "=", "×", "4", "=");
        assertEquals("20", result());
        press("9", "=");
        assertEquals("9", result());
    }
}
