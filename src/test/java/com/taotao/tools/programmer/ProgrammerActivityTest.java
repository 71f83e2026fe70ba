/*
 * Reaches the programmer calculator the way the tools list does: MainActivity's FunctionManager
 * launches it, and the intent it starts is used to build ProgrammerActivity. The tests press keys
 * by id and read the hex, decimal, octal and binary rows, the pending expression and toasts. They
 * cover 32-bit NOT and AND, division by zero, decimal-mode input limits, left-to-right chaining
 * and the button that opens the unit converter.
 */
package com.taotao.tools.programmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.taotao.calculator.R;
import com.taotao.tools.home.MainActivity;
import com.taotao.tools.home.manager.Function;
import com.taotao.tools.home.manager.FunctionManager;
import com.taotao.tools.unit.ui.UnitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The programmer calculator (程序员计算器) as the tools list opens it. */
@RunWith(RobolectricTestRunner.class)
public class ProgrammerActivityTest {

    /**
     * Set by open, so each test calls open before touching any view.
     */
    private ProgrammerActivity activity;

    private void open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FunctionManager mgr = FunctionManager.getMgr(main);
        for (Function f : mgr.getAllFunctions()) {
            if ("程序员计算器".equals(f.getName())) {
                mgr.open(main, f);
            }
        }
        // The shadow records the intent MainActivity started, and building from it passes along
        // whatever the launch put in it.
        activity = Robolectric.buildActivity(ProgrammerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private void press(int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    /** "HEX DEC OCT BIN" as the four rows show them. */
    private String rows() {
        return text(R.id.tv_hex) + " " + text(R.id.tv_dec) + " " + text(R.id.tv_oct) + " " + text(R.id.tv_bin);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void keysShowEveryRadixAndTheRadixButtonOpensTheConverter() {
        open();
        assertEquals("程序员计算器", text(R.id.tv_toolbar_title));
        press(R.id.key_f, R.id.key_f);
        assertEquals("FF 255 377 11111111", rows());
        press(R.id.key_not);
        // NOT works on 32 bits: ~0xFF is 0xFFFFFF00, shown in decimal as the unsigned 4294967040.
        assertEquals("FFFFFF00 4294967040", text(R.id.tv_hex) + " " + text(R.id.tv_dec));

        press(R.id.key_c, R.id.key_f, R.id.key_f, R.id.key_and);
        assertEquals("FF AND", text(R.id.tv_expr));
        press(R.id.key_0, R.id.key_f, R.id.key_eq);
        // 0F AND FF is F, and the leading zero is not shown.
        assertEquals("F 15 17 1111", rows());

        press(R.id.key_c, R.id.key_7, R.id.key_div, R.id.key_0, R.id.key_eq);
        assertEquals("除数不能为0", ShadowToast.getTextOfLatestToast());
        // The pending division stays in the expression after the zero divisor is refused.
        assertEquals("7 ÷", text(R.id.tv_expr));

        press(R.id.btn_open_radix);
        assertEquals(UnitActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void decimalInputWrapsAt32BitsAndChainsLeftToRight() {
        open();
        press(R.id.chip_dec);
        assertFalse(activity.findViewById(R.id.key_a).isEnabled());
        press(R.id.key_0, R.id.key_sub, R.id.key_1, R.id.key_eq);
        // 0 − 1 wraps to 0xFFFFFFFF, shown unsigned.
        assertEquals("FFFFFFFF 4294967295", text(R.id.tv_hex) + " " + text(R.id.tv_dec));
        press(R.id.key_3, R.id.key_add, R.id.key_4, R.id.key_mul, R.id.key_2, R.id.key_eq);
        // 3 + 4 becomes 7 before ×, so the result is 14, not the 11 that precedence would give.
        assertEquals("14", text(R.id.tv_dec));
        // a digit past 0xFFFFFFFF is ignored
        press(R.id.key_c, R.id.key_4, R.id.key_2, R.id.key_9, R.id.key_4, R.id.key_9, R.id.key_6,
                R.id.key_7, R.id.key_2, R.id.key_9, R.id.key_5, R.id.key_0);
        // The ten digits make 4294967295, the largest unsigned 32-bit value.
        assertEquals("4294967295", text(R.id.tv_dec));
    }
}
