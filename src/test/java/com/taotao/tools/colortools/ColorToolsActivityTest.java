/*
 * Covers both modes of the colour tools screen. In the colour-blind quiz, every plate is rendered
 * off-screen, and the button whose digit shape best matches the drawing is pressed. Score and
 * summary text are checked for each band of correct answers. The picker's swatch is checked, then
 * a slider step and copying the hex value.
 */
package com.taotao.tools.colortools;

import static com.taotao.tools.ToolScreens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.taotao.calculator.R;
import com.taotao.tools.ToolScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** 色彩工具: the colour-blind quiz and the colour picker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorToolsActivityTest {

    /**
     * SIZE is the side in pixels the plate is drawn at; GRID is the number of sample cells per
     * side.
     */
    private static final int SIZE = 320;
    private static final int GRID = 32;
    /**
     * The tests index these by quiz position, so the quiz must show the plates in this order.
     */
    private static final ColorBlindPlate[] PLATES = ColorBlindPlate.all();

    private static ColorToolsActivity open() {
        return ToolScreens.open("色彩工具", ColorToolsActivity.class);
    }

    /**
     * Maps index 0–3 to the four answer buttons.
     */
    private static Button choice(ColorToolsActivity a, int i) {
        return a.findViewById(new int[]{R.id.btn_choice_0, R.id.btn_choice_1,
                R.id.btn_choice_2, R.id.btn_choice_3}[i]);
    }

    /**
     * Advances the main looper 200 ms after the click so work the click posts with a delay up to
     * that long has run before the next plate is read.
     */
    private static void tap(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** How many cells of the drawn plate show digit or background colour as {@code digits}' shape would. */
    private static int agreement(Bitmap bmp, ColorBlindPlate plate, String digits) {
        // The mask is a GRID×GRID shape of the candidate digits; true cells are digit.
        boolean[][] mask = DigitMasks.buildMask(digits, GRID, GRID);
        // r is 96% of half the size: 160 × 0.96 = 153.6 px, so each cell is 307.2 / 32 = 9.6 px
        // wide.
        float r = SIZE / 2f * 0.96f;
        float cell = 2 * r / GRID;
        int n = 0;
        for (int row = 0; row < GRID; row++) {
            for (int col = 0; col < GRID; col++) {
                // Samples each cell's centre; for column 0 that is 160 − 153.6 + 4.8 = 11.2, so
                // pixel 11.
                int px = bmp.getPixel((int) (SIZE / 2f - r + (col + 0.5f) * cell),
                        (int) (SIZE / 2f - r + (row + 0.5f) * cell));
                // In cell units the circle has radius 16; cells whose centre is within 15 of the
                // middle count, so the rim ring is skipped.
                boolean inside = Math.hypot(row + 0.5 - GRID / 2.0, col + 0.5 - GRID / 2.0) < GRID / 2.0 - 1;
                // A pixel counts as digit colour when it is nearer the plate's foreground palette
                // than its background palette.
                boolean digitColour = distance(px, plate.fgColors) < distance(px, plate.bgColors);
                // A cell scores when it is inside and its colour agrees with the mask; cells
                // outside never score.
                n += inside && mask[row][col] == digitColour ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Nearest palette colour by summed absolute RGB difference; an empty palette returns
     * Integer.MAX_VALUE.
     */
    private static int distance(int px, int[] palette) {
        int best = Integer.MAX_VALUE;
        for (int c : palette) {
            best = Math.min(best, Math.abs(Color.red(px) - Color.red(c))
                    + Math.abs(Color.green(px) - Color.green(c)) + Math.abs(Color.blue(px) - Color.blue(c)));
        }
        return best;
    }

    @Test
    public void readingEveryPlateGivesEightOfEightAndTheGoodSummary() {
        ColorToolsActivity activity = open();
        IshiharaPlateView plateView = activity.findViewById(R.id.plate_view);
        for (int p = 0; p < PLATES.length; p++) {
            // Measuring and laying out at exactly SIZE each time keeps the sample geometry fixed
            // whatever the screen size.
            plateView.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
            plateView.layout(0, 0, SIZE, SIZE);
            Bitmap bmp = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
            plateView.draw(new Canvas(bmp));
            // Answer with the choice whose digit shape the drawing matches best; the choices hold
            // the look-alikes (12/17/72, 8/3/9, 5/2/6, 6/5/8 ...).
            int best = 0;
            // Strict greater-than keeps the earlier button on a tie.
            for (int i = 1; i < 4; i++) {
                if (agreement(bmp, PLATES[p], choice(activity, i).getText().toString())
                        > agreement(bmp, PLATES[p], choice(activity, best).getText().toString())) {
                    best = i;
                }
            }
            // The best-matching choice must be the plate's answer, which checks both the drawing
            // and the choice list.
            assertEquals(PLATES[p].answer, choice(activity, best).getText().toString());
            tap(choice(activity, best));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_blind_result).getVisibility());
        // Eight correct answers out of eight give the good-vision summary.
        assertEquals("答对 8 / 8 题", text(activity, R.id.tv_blind_score));
        assertEquals("色觉辨别良好", text(activity, R.id.tv_blind_summary));
    }

    /** Retries if a result shows, answers plate i right when right[i], returns "score|summary". */
    private static String quiz(ColorToolsActivity activity, boolean... right) {
        // The retry button clears a result left by an earlier call; the quiz must then restart at
        // plate 1.
        if (activity.findViewById(R.id.panel_blind_result).getVisibility() == View.VISIBLE) {
            activity.findViewById(R.id.btn_blind_retry).performClick();
        }
        assertEquals("第 1/8 题", text(activity, R.id.tv_blind_progress));
        for (int p = 0; p < PLATES.length; p++) {
            // For a right answer this presses the button whose text equals the answer; for a wrong
            // one, the first button whose text differs.
            for (int i = 0; i < 4; i++) {
                if (PLATES[p].answer.equals(choice(activity, i).getText().toString()) == right[p]) {
                    tap(choice(activity, i));
                    break;
                }
            }
        }
        // Score and summary are joined with "|" so each case needs one assertion.
        return text(activity, R.id.tv_blind_score) + "|" + text(activity, R.id.tv_blind_summary);
    }

    @Test
    public void summaryBandsControlPlateAndRetry() {
        ColorToolsActivity activity = open();
        // Only the last plate wrong gives 7 / 8 and the control-plate message about screen
        // brightness, so the last plate acts as the control plate.
        assertEquals("答对 7 / 8 题|对照题答错了：请调高屏幕亮度、关闭护眼或夜间模式后再测",
                quiz(activity, true, true, true, true, true, true, true, false));
        // Six right, with the control plate right, falls in the partial-difficulty band.
        assertEquals("答对 6 / 8 题|部分图形辨别困难，可在光线充足处再测一次",
                quiz(activity, false, true, true, true, true, false, true, true));
        // Four right, with the control plate right, falls in the band that suggests an eye
        // examination.
        assertEquals("答对 4 / 8 题|多题辨别困难，建议到医院眼科检查（本测试仅供娱乐，不作诊断）",
                quiz(activity, false, false, true, false, true, false, true, true));
    }

    @Test
    public void swatchSliderAndCopy() {
        ColorToolsActivity activity = open();
        // Switches to the picker, then to the palette whose first swatch is Red 500.
        activity.findViewById(R.id.chip_picker).performClick();
        activity.findViewById(R.id.chip_mat).performClick();
        ((ViewGroup) activity.findViewById(R.id.swatch_grid)).getChildAt(0).performClick();
        assertEquals("Red 500", text(activity, R.id.tv_color_name));
        assertEquals("HEX #F44336", text(activity, R.id.tv_color_hex));
        assertEquals("RGB 244, 67, 54", text(activity, R.id.tv_color_rgb));
        // For RGB 244, 67, 54: V = 244/255 → 96%, S = (244−54)/244 → 78%, H = 60 ×
        // (67−54)/(244−54) ≈ 4.1 → 4°.
        assertEquals("HSV 4°, 78%, 96%", text(activity, R.id.tv_color_hsv));

        // One d-pad step moves the green bar from 67 to 68.
        SeekBar green = activity.findViewById(R.id.seek_g);
        green.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Once a slider moves, the colour no longer names a swatch, so the name becomes the custom
        // label.
        assertEquals("自定义", text(activity, R.id.tv_color_name));
        assertEquals("HEX #F44436", text(activity, R.id.tv_color_hex));
        assertEquals("RGB 244, 68, 54", text(activity, R.id.tv_color_rgb));

        // Copy places the current hex string on the system clipboard and shows a toast.
        activity.findViewById(R.id.btn_copy_hex).performClick();
        ClipboardManager cm = activity.getSystemService(ClipboardManager.class);
        assertEquals("#F44436", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制色值", ShadowToast.getTextOfLatestToast());
    }
}
