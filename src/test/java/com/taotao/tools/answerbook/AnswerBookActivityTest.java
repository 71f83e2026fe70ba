/*
 * Drives the answer-book screen with taps and single main-looper tasks, then reads the answers
 * back from what the book's pages draw. page() renders one child of the book card onto a scratch
 * canvas and joins every text the shadow canvas recorded, dropping the title, so a blank page
 * reads as "". frames() steps the flip one queued task at a time so a test can act in the middle
 * of a flip, while idle() runs it to the end. Both tests reach the screen from the home screen
 * through ToolScreens.
 */
package com.taotao.tools.answerbook;

import static com.taotao.tools.ToolScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;

import com.taotao.calculator.R;
import com.taotao.tools.ToolScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;


@RunWith(RobolectricTestRunner.class)
public class AnswerBookActivityTest {

    /** The answer drawn on a page of the book: 0 is the left page, 1 the right one. */
    private static String page(AnswerBookActivity activity, int index) {
        ViewGroup book = activity.findViewById(R.id.book_card);
        // The bitmap's size does not matter, because the legacy shadow canvas records draw calls
        // as events, and those events are what this method reads.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        book.getChildAt(index).draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            String s = drawn.getDrawnTextEvent(i).text;
            // The title can be drawn on a page next to the answer, so skipping it leaves only the
            // answer text.
            if (!"答案之书".equals(s)) {
                text.append(s);
            }
        }
        return text.toString();
    }

    /** Runs a few animation frames (15 ms each); idle() would run a whole flip at once. */
    private static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // runOneTask runs only the next queued message, so the animation cannot finish early
            // the way it would under idle().
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void tapFlipsToAnAnswerAndTheLastOneMovesLeft() {
        AnswerBookActivity activity = ToolScreens.open("答案之书", AnswerBookActivity.class);
        activity.findViewById(R.id.book_card).performClick();
        assertEquals("正在翻开…", text(activity, R.id.tv_hint));
        // Ten frames leave the first flip still running, so the btn_open tap below lands during
        // it.
        frames(10);
        // A tap during the flip starts nothing: the first flip lands on the jacket's blank left.
        activity.findViewById(R.id.btn_open).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String first = page(activity, 1);
        assertTrue(first, AnswerBookData.answers().contains(first));
        assertEquals("", page(activity, 0));
        assertEquals("点书再翻一次", text(activity, R.id.tv_hint));
        // The vibration comes at the end of a flip, so its 28 ms length shows that the flip
        // finished.
        assertEquals(28L, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());

        activity.findViewById(R.id.btn_open).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String second = page(activity, 1);
        assertTrue(second, AnswerBookData.answers().contains(second));
        assertNotEquals(first, second);
        // After the second flip, the previous answer moves to the left page and a different answer
        // shows on the right.
        assertEquals(first, page(activity, 0));
    }

    @Test
    public void leavingDuringAFlipEndsItUnanswered() {
        ActivityController<AnswerBookActivity> screen = ToolScreens.start("答案之书", AnswerBookActivity.class);
        AnswerBookActivity activity = screen.get();
        activity.findViewById(R.id.book_card).performClick();
        frames(10);
        // The screen is torn down in the middle of the flip, and the idle() after it must not
        // finish the flip: the hint keeps its in-progress text and no vibration happens.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("正在翻开…", text(activity, R.id.tv_hint));
        assertEquals(0L, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
    }
}
