/*
 * Opens the 小决定 screen the way a user would, from the tool list on MainActivity, and works it only
 * by clicking views: template chips, filter buttons, adding and removing options, spinning for a
 * result, and saving or deleting a custom template. Small helpers read the screen back as plain
 * strings, such as the listed options, the chip shown as selected and text views. The spin is
 * asynchronous, so results are read only after the main looper has been idled.
 */
package com.taotao.tools.decision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.taotao.calculator.R;
import com.taotao.tools.home.MainActivity;
import com.taotao.tools.home.manager.Function;
import com.taotao.tools.home.manager.FunctionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** 小决定, opened from the tool list. */
@RunWith(RobolectricTestRunner.class)
public class DecisionActivityTest {

    /**
     * The activity is built from the intent that FunctionManager actually started, so it gets
     * whatever extras the real launch from the list supplies.
     */
    private static DecisionActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FunctionManager mgr = FunctionManager.getMgr(main);
        for (Function f : mgr.getAllFunctions()) {
            if ("小决定".equals(f.getName())) {
                mgr.open(main, f);
            }
        }
        return Robolectric.buildActivity(DecisionActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String text(DecisionActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the button with this text inside {@code host}. */
    private static void tap(DecisionActivity a, int host, String label) {
        // Every child of the host row is cast to Button, so a non-Button child throws
        // ClassCastException rather than the AssertionError below; the first child whose text
        // matches is clicked and the search stops.
        LinearLayout row = a.findViewById(host);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (label.equals(((Button) row.getChildAt(i)).getText().toString())) {
                row.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(label + " not found");
    }

    /** The template chip shown as selected. */
    private static String selectedTemplate(DecisionActivity a) {
        LinearLayout chips = a.findViewById(R.id.chip_host);
        for (int i = 0; i < chips.getChildCount(); i++) {
            // The selected chip is recognised only by full opacity; null means no chip sits at
            // alpha 1.
            if (chips.getChildAt(i).getAlpha() == 1f) {
                return ((Button) chips.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }

    private static List<String> options(DecisionActivity a) {
        LinearLayout host = a.findViewById(R.id.option_host);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < host.getChildCount(); i++) {
            // Children without a tv_option view are skipped, so only option rows are collected, in
            // display order.
            TextView tv = host.getChildAt(i).findViewById(R.id.tv_option);
            if (tv != null) {
                out.add(tv.getText().toString());
            }
        }
        return out;
    }

    private static void addOption(DecisionActivity a, String option) {
        ((EditText) a.findViewById(R.id.et_option)).setText(option);
        a.findViewById(R.id.btn_add_option).performClick();
    }

    private static void decide(DecisionActivity a) {
        a.findViewById(R.id.btn_decide).performClick();
        // The decision is animated, so the looper is advanced two seconds for the result to settle
        // before anyone reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void decideShowsOneOfTheOptions() {
        DecisionActivity a = open();
        tap(a, R.id.chip_host, "要不要去");
        decide(a);
        assertTrue(text(a, R.id.tv_result), List.of("去", "不去", "再等等看").contains(text(a, R.id.tv_result)));
    }

    @Test
    public void removingTheOptionsMidSpinStillRevealsASpunOption() {
        DecisionActivity a = open();
        tap(a, R.id.chip_host, "要不要去");
        // The spin is started but the looper is not idled, so the removals below happen while it
        // runs; deleting the first row three times empties all three options of 要不要去.
        a.findViewById(R.id.btn_decide).performClick();
        LinearLayout host = a.findViewById(R.id.option_host);
        for (int i = 0; i < 3; i++) {
            host.getChildAt(0).findViewById(R.id.btn_remove).performClick();
        }
        // Once the spin completes, the result must still be one of the three options that existed
        // when it began, even though the list is now empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(text(a, R.id.tv_result), List.of("去", "不去", "再等等看").contains(text(a, R.id.tv_result)));
    }

    @Test
    public void oneOptionIsNotEnough() {
        DecisionActivity a = open();
        tap(a, R.id.chip_host, "自定义");
        addOption(a, "火锅");
        decide(a);
        // With a single option the spin is refused with a toast, and the result keeps its initial
        // prompt text.
        assertEquals("至少需要两个选项", ShadowToast.getTextOfLatestToast());
        assertEquals("选不出来？交给我吧", text(a, R.id.tv_result));
    }

    @Test
    public void eatFiltersDrawThePoolFromMatchingDishes() {
        DecisionActivity a = open();
        tap(a, R.id.chip_host, "今日吃什么");
        tap(a, R.id.filter1_host, "早餐");
        tap(a, R.id.filter2_host, "省钱");
        List<String> cheapBreakfasts = List.of("豆浆油条", "皮蛋瘦肉粥", "包子豆浆", "煎蛋吐司", "牛肉面",
                "饺子混沌", "小笼包", "水果拼盘", "清粥小菜", "汤面一碗");
        // 早餐 combined with 省钱 narrows the pool to 8 dishes, all drawn from the ten cheap
        // breakfasts above, and the label reports the same count.
        List<String> pool = options(a);
        assertEquals(8, pool.size());
        assertTrue(pool.toString(), cheapBreakfasts.containsAll(pool));
        assertEquals("本轮候选（8 个）", text(a, R.id.tv_options_label));
        decide(a);
        assertTrue(pool.contains(text(a, R.id.tv_result)));
        assertEquals("再来一次", text(a, R.id.btn_decide));

        // No dish is both 加餐 and 奢侈一点.
        tap(a, R.id.filter1_host, "加餐");
        tap(a, R.id.filter2_host, "奢侈一点");
        // A filter pair with no match leaves no option rows and warns with a toast.
        assertEquals(List.of(), options(a));
        assertEquals("没有符合条件的选项，换个筛选试试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedTemplateIsSelectedAndDeletingItReturnsToTheFirst() {
        DecisionActivity a = open();
        tap(a, R.id.chip_host, "自定义");
        addOption(a, "面馆");
        addOption(a, "食堂");
        a.findViewById(R.id.btn_save_template).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_template_name)).setText("午饭去哪");
        // Saving selects the new template and keeps the two options already entered.
        dialog.findViewById(R.id.btn_dialog_save).performClick();

        assertEquals("午饭去哪", selectedTemplate(a));
        assertEquals(List.of("面馆", "食堂"), options(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_delete_template).getVisibility());

        a.findViewById(R.id.btn_delete_template).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion is confirmed through the dialog's positive button, and the looper is idled
        // so the chips are rebuilt before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // With the saved template gone, the selection falls back to 今日穿什么, the first template, and
        // the delete button hides again.
        assertEquals("今日穿什么", selectedTemplate(a));
        assertEquals(View.GONE, a.findViewById(R.id.btn_delete_template).getVisibility());
    }
}
