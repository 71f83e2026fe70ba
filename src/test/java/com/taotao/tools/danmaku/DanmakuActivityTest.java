/*
 * Drives the hand-held danmaku editor: blank text is refused, and a set of style choices is
 * picked. The full-screen board is then started from the editor's intent and its drawn text,
 * colour, size and scroll speed are checked. The board's tap behaviour is checked too. Reopening
 * the editor must restore the text and every setting, so it sends the same extras.
 */
package com.taotao.tools.danmaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.taotao.calculator.R;
import com.taotao.tools.ToolScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DanmakuActivityTest {

    /**
     * Clicks the option at this index in one of the editor's option rows.
     */
    private static void pick(DanmakuActivity activity, int hostId, int index) {
        ((LinearLayout) activity.findViewById(hostId)).getChildAt(index).performClick();
    }

    /** The first copy of the text the board draws now. */
    private static ShadowCanvas.TextHistoryEvent drawn(DanmakuDisplayActivity board) {
        // This class runs in legacy graphics mode, where the shadow canvas records text calls, so
        // a 10×10 bitmap suffices.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        board.findViewById(R.id.danmaku_view).draw(canvas);
        ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        // Index 0 is the first drawText call recorded on this new canvas.
        return shadow.getDrawnTextEvent(0);
    }

    @Test
    public void blankIsRefusedAndTheChosenStyleGoesFullScreenAndComesBack() {
        DanmakuActivity editor = ToolScreens.open("手持弹幕", DanmakuActivity.class);
        ((EditText) editor.findViewById(R.id.et_content)).setText("   ");
        // Text of only spaces counts as blank: a toast, and no activity is started.
        editor.findViewById(R.id.btn_start).performClick();
        assertEquals("请输入弹幕内容", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivity());

        ((EditText) editor.findViewById(R.id.et_content)).setText("生日快乐");
        // The indices chosen here are checked below through the board's text colour, background,
        // text size and speed.
        pick(editor, R.id.text_color_host, 1);
        pick(editor, R.id.bg_color_host, 2);
        pick(editor, R.id.size_host, 3);
        pick(editor, R.id.speed_host, 2);
        pick(editor, R.id.mode_host, 1);
        editor.findViewById(R.id.btn_mirror).performClick();
        assertEquals("镜像：开", ((Button) editor.findViewById(R.id.btn_mirror)).getText().toString());
        editor.findViewById(R.id.btn_start).performClick();

        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra(DanmakuDisplayActivity.EXTRA_MIRROR, false));
        // The board is built from the captured intent, because the started activity is only
        // recorded, not launched.
        DanmakuDisplayActivity board = Robolectric.buildActivity(DanmakuDisplayActivity.class, intent).setup().get();
        assertEquals(0xFF0D47A1, ((ColorDrawable) board.findViewById(R.id.root).getBackground()).getColor());
        // The start time is read before the first draw so elapsed covers the whole scroll
        // measured.
        long start = SystemClock.uptimeMillis();
        ShadowCanvas.TextHistoryEvent before = drawn(board);
        assertEquals("生日快乐", before.text);
        assertEquals(0xFFFFEB3B, before.paint.getColor());
        assertEquals(140f, before.paint.getTextSize(), 0.01f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Fast is 260 px/s, scrolling right.
        long elapsed = SystemClock.uptimeMillis() - start;
        // Fast is 0.26 px per ms: after 200 ms the text is about 52 px further right, within half
        // a pixel.
        assertEquals(0.26f * elapsed, drawn(board).x - before.x, 0.5f);

        // The first tap shows the hint again once it has gone; a second tap while it shows leaves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View hint = board.findViewById(R.id.tv_hint);
        assertEquals(View.GONE, hint.getVisibility());
        // The first tap brings the hint back; a tap while it shows finishes the board.
        board.findViewById(R.id.root).performClick();
        assertEquals(View.VISIBLE, hint.getVisibility());
        board.findViewById(R.id.danmaku_view).performClick();
        assertTrue(board.isFinishing());

        // A new editor restores the text and the mirror setting from the last session.
        DanmakuActivity again = ToolScreens.open("手持弹幕", DanmakuActivity.class);
        assertEquals("生日快乐", ((EditText) again.findViewById(R.id.et_content)).getText().toString());
        assertEquals("镜像：开", ((Button) again.findViewById(R.id.btn_mirror)).getText().toString());
        again.findViewById(R.id.btn_start).performClick();
        Intent same = shadowOf(again).getNextStartedActivity();
        // Every extra must be equal, so all the style choices were kept too.
        for (String key : intent.getExtras().keySet()) {
            assertEquals(key, intent.getExtras().get(key), same.getExtras().get(key));
        }
    }
}
