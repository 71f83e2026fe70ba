/*
 * Opens the coin-flip screen through ToolScreens and flips the coin three times. Each flip is
 * checked while the coin spins and again after it lands. The tally line must match the faces seen,
 * and reset must zero it.
 */
package com.taotao.tools.coinflip;

import static com.taotao.tools.ToolScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taotao.calculator.R;
import com.taotao.tools.ToolScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoinFlipActivityTest {

    @Test
    public void flipsLandOnAFaceAndTheCountsAddUpUntilReset() {
        CoinFlipActivity activity = ToolScreens.open("抛硬币", CoinFlipActivity.class);
        int heads = 0;
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.btn_flip).performClick();
            // Right after the click, before the main looper runs anything, the screen shows the
            // spinning text and the flip button is disabled.
            assertEquals("抛掷中…", text(activity, R.id.tv_result));
            assertFalse(activity.findViewById(R.id.btn_flip).isEnabled());
            // Reset is ignored while the coin spins.
            activity.findViewById(R.id.btn_reset).performClick();
            // Running the main looper's pending tasks lets the flip finish, so the result is a
            // face rather than the spinning text.
            shadowOf(Looper.getMainLooper()).idle();
            String result = text(activity, R.id.tv_result);
            assertTrue(result, result.equals("正面") || result.equals("反面"));
            // Heads are counted from the face shown, so the tally can be checked without knowing
            // the random outcome.
            heads += result.equals("正面") ? 1 : 0;
            assertTrue(activity.findViewById(R.id.btn_flip).isEnabled());
        }
        assertEquals("共 3 次　正面 " + heads + "　反面 " + (3 - heads), text(activity, R.id.tv_stats));

        // Reset after three flips zeroes every count and puts the starting prompt back.
        activity.findViewById(R.id.btn_reset).performClick();
        assertEquals("共 0 次　正面 0　反面 0", text(activity, R.id.tv_stats));
        assertEquals("点击硬币或按钮开始", text(activity, R.id.tv_result));
    }
}
