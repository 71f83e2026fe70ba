package com.taotao.tools.colortools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taotao.calculator.R;
import com.taotao.tools.home.MainActivity;
import com.taotao.tools.home.manager.Function;
import com.taotao.tools.home.manager.FunctionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** 色彩工具: the colour-blind quiz and the colour picker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorToolsActivityTest {

    private static final int SIZE = 320;
    private static final int GRID = 32;

    private static ColorToolsActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Function f : FunctionManager.getMgr(main).getAllFunctions()) {
            if ("色彩工具".equals(f.getName())) {
                FunctionManager.getMgr(main).open(main, f);
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ColorToolsActivity.class, intent).setup().get();
    }

    private static String text(ColorToolsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Button choice(ColorToolsActivity a, int i) {
        return a.findViewById(new int[]{R.id.btn_choice_0, R.id.btn_choice_1,
                R.id.btn_choice_2, R.id.btn_choice_3}[i]);
    }

    private static void tap(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Which cells of the drawn plate carry a digit colour, read from its pixels. */
    private static boolean[][] readPlate(IshiharaPlateView view, ColorBlindPlate plate) {
        view.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, SIZE, SIZE);
        Bitmap bmp = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        float r = SIZE / 2f * 0.96f;
        float cell = 2 * r / GRID;
        boolean[][] seen = new boolean[GRID][GRID];
        for (int row = 0; row < GRID; row++) {
            for (int col = 0; col < GRID; col++) {
                int px = bmp.getPixel((int) (SIZE / 2f - r + (col + 0.5f) * cell),
                        (int) (SIZE / 2f - r + (row + 0.5f) * cell));
                seen[row][col] = distance(px, plate.fgColors) < distance(px, plate.bgColors);
            }
        }
        return seen;
    }

    private static int distance(int px, int[] palette) {
        int best = Integer.MAX_VALUE;
        for (int c : palette) {
            int d = Math.abs(Color.red(px) - Color.red(c)) + Math.abs(Color.green(px) - Color.green(c))
                    + Math.abs(Color.blue(px) - Color.blue(c));
            best = Math.min(best, d);
        }
        return best;
    }

    /** Cells inside the circle where the drawing agrees with the shape of {@code digits}. */
    private static int agreement(boolean[][] seen, String digits) {
        boolean[][] mask = DigitMasks.buildMask(digits, GRID, GRID);
        int n = 0;
        for (int row = 0; row < GRID; row++) {
            for (int col = 0; col < GRID; col++) {
                if (Math.hypot(row + 0.5 - GRID / 2.0, col + 0.5 - GRID / 2.0) < GRID / 2.0 - 1
                        && mask[row][col] == seen[row][col]) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void readingEveryPlateGivesEightOfEightAndTheGoodSummary() {
        ColorToolsActivity activity = open();
        IshiharaPlateView plateView = activity.findViewById(R.id.plate_view);
        ColorBlindPlate[] plates = ColorBlindPlate.all();
        for (int p = 0; p < plates.length; p++) {
            assertEquals("第 " + (p + 1) + "/8 题", text(activity, R.id.tv_blind_progress));
            // Answer with the choice whose digit shape the drawn plate matches best.
            boolean[][] seen = readPlate(plateView, plates[p]);
            int best = 0;
            for (int i = 1; i < 4; i++) {
                if (agreement(seen, choice(activity, i).getText().toString())
                        > agreement(seen, choice(activity, best).getText().toString())) {
                    best = i;
                }
            }
            assertEquals(plates[p].answer, choice(activity, best).getText().toString());
            tap(choice(activity, best));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_blind_result).getVisibility());
        assertEquals("答对 8 / 8 题", text(activity, R.id.tv_blind_score));
        assertEquals("色觉辨别良好", text(activity, R.id.tv_blind_summary));
    }

    /** Answers the quiz: plate i right when right[i], otherwise with another choice. */
    private static void answer(ColorToolsActivity activity, boolean... right) {
        ColorBlindPlate[] plates = ColorBlindPlate.all();
        for (int p = 0; p < plates.length; p++) {
            for (int i = 0; i < 4; i++) {
                if (plates[p].answer.equals(choice(activity, i).getText().toString()) == right[p]) {
                    tap(choice(activity, i));
                    break;
                }
            }
        }
    }

    @Test
    public void summaryBandsControlPlateAndRetry() {
        ColorToolsActivity activity = open();
        answer(activity, true, true, true, true, true, true, true, false);
        assertEquals("答对 7 / 8 题", text(activity, R.id.tv_blind_score));
        assertEquals("对照题答错了：请调高屏幕亮度、关闭护眼或夜间模式后再测",
                text(activity, R.id.tv_blind_summary));

        activity.findViewById(R.id.btn_blind_retry).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_blind_quiz).getVisibility());
        assertEquals("第 1/8 题", text(activity, R.id.tv_blind_progress));
        answer(activity, false, true, true, true, true, false, true, true);
        assertEquals("答对 6 / 8 题", text(activity, R.id.tv_blind_score));
        assertEquals("部分图形辨别困难，可在光线充足处再测一次", text(activity, R.id.tv_blind_summary));

        activity.findViewById(R.id.btn_blind_retry).performClick();
        answer(activity, false, false, true, false, true, false, true, true);
        assertEquals("答对 4 / 8 题", text(activity, R.id.tv_blind_score));
        assertEquals("多题辨别困难，建议到医院眼科检查（本测试仅供娱乐，不作诊断）",
                text(activity, R.id.tv_blind_summary));
    }

    @Test
    public void swatchSliderAndCopy() {
        ColorToolsActivity activity = open();
        activity.findViewById(R.id.chip_picker).performClick();
        activity.findViewById(R.id.chip_mat).performClick();
        ((ViewGroup) activity.findViewById(R.id.swatch_grid)).getChildAt(0).performClick();
        assertEquals("Red 500", text(activity, R.id.tv_color_name));
        assertEquals("HEX #F44336", text(activity, R.id.tv_color_hex));
        assertEquals("RGB 244, 67, 54", text(activity, R.id.tv_color_rgb));
        assertEquals("HSV 4°, 78%, 96%", text(activity, R.id.tv_color_hsv));
        SeekBar green = activity.findViewById(R.id.seek_g);
        assertEquals(67, green.getProgress());

        // One d-pad step moves the green bar from 67 to 68.
        green.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("自定义", text(activity, R.id.tv_color_name));
        assertEquals("HEX #F44436", text(activity, R.id.tv_color_hex));
        assertEquals("RGB 244, 68, 54", text(activity, R.id.tv_color_rgb));

        activity.findViewById(R.id.btn_copy_hex).performClick();
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("#F44436", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制色值", ShadowToast.getTextOfLatestToast());
    }
}
