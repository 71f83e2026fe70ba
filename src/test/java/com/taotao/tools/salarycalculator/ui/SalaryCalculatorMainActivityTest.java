/*
 * Opens the salary calculator and idles the main looper after opening and after each calculate, so
 * posted work has run before anything is read. Result tables are read through row, which joins a
 * row's cell texts with " | ". The first test checks the empty-salary refusal, the contribution
 * table and the twelve-month tax table for one city. The second checks how the contribution base
 * follows the salary between limits unless its box is ticked.
 */
package com.taotao.tools.salarycalculator.ui;

import static com.taotao.tools.ToolScreens.open;
import static com.taotao.tools.ToolScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.taotao.calculator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The salary calculator as the tool list opens it. */
@RunWith(RobolectricTestRunner.class)
public class SalaryCalculatorMainActivityTest {

    private SalaryCalculatorMainActivity a;

    private void start() {
        a = open("工资计算器", SalaryCalculatorMainActivity.class);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of row {@code i} of a result table. */
    private static String row(ViewGroup table, int i) {
        // Each child of a table is a row of TextViews, and the first cell gets no separator.
        ViewGroup r = (ViewGroup) table.getChildAt(i);
        StringBuilder sb = new StringBuilder();
        for (int c = 0; c < r.getChildCount(); c++) {
            sb.append(c == 0 ? "" : " | ").append(((TextView) r.getChildAt(c)).getText());
        }
        return sb.toString();
    }

    private void calculate() {
        a.findViewById(R.id.btn_calculator).performClick();
        idle();
    }

    @Test
    public void shanghaiSalaryGivesContributionsAndTwelveMonths() {
        start();
        calculate();
        assertEquals("税前工资(月薪)不能为空", ShadowToast.getTextOfLatestToast());
        // A lone point is no salary either.
        ((EditText) a.findViewById(R.id.et_loan)).setText(".");
        calculate();
        assertEquals("税前工资(月薪)不能为空", ShadowToast.getTextOfLatestToast());
        // After refused input the results stay hidden.
        assertEquals(View.GONE, a.findViewById(R.id.calculator_res_container).getVisibility());

        ((Spinner) a.findViewById(R.id.spinner_cities)).setSelection(1);
        idle();
        // Selecting the second city entry sets the housing-fund rate to 7 %; the idle before this
        // lets the selection callback run.
        assertEquals("7%", ((Spinner) a.findViewById(R.id.spinner_accumulation_rate)).getSelectedItem());
        ((EditText) a.findViewById(R.id.et_loan)).setText("10000");
        calculate();
        assertEquals("小主，您的工资单已呈上", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.calculator_res_container).getVisibility());

        ViewGroup social = a.findViewById(R.id.social_container);
        assertEquals(9, social.getChildCount());
        assertEquals("类别 | 个人应缴部分 | 单位应缴部分", row(social, 0));
        // 8 % and 16 % of 10000, with the rate shown in parentheses.
        assertEquals("养老保险 | 800.00(8.0) | 1600.00(16.0)", row(social, 1));
        assertEquals("工伤保险 | 0.00(0.0) | 16.00(0.2)", row(social, 4));
        assertEquals("住房公积金 | 700.00(7.0) | 700.00(7.0)", row(social, 6));
        assertEquals("共计支出 | 1750.00 | 3366.00", row(social, 8));

        // Taxable 3250 a month: 3 % until the year-to-date income passes 36000 in December.
        ViewGroup months = a.findViewById(R.id.monthContainer);
        // Header, twelve months and a total row.
        assertEquals(14, months.getChildCount());
        assertEquals("月份 | 扣除税 | 到手收入", row(months, 0));
        // 10000 − 1750 − 5000 = 3250 taxable; 3 % of it is 97.50, leaving 10000 − 1750 − 97.50 =
        // 8152.50.
        assertEquals("1月 | 97.50 | 8152.50", row(months, 1));
        assertEquals("11月 | 97.50 | 8152.50", row(months, 11));
        // By December 12 × 3250 = 39000, taxed cumulatively at 10 % less 2520, which is 1380;
        // minus eleven months of 97.50 this leaves 307.50.
        assertEquals("12月 | 307.50 | 7942.50", row(months, 12));
        // 120000 − 12 × 1750 − 1380 = 97620.
        assertEquals("累计 | 1380.00 | 97620.00", row(months, 13));
    }

    @Test
    public void tickedBaseIsTypedAndUntickedBaseFollowsSalaryWithinLimits() {
        start();
        EditText social = a.findViewById(R.id.et_social);
        CheckBox box = a.findViewById(R.id.cb_social);
        ((EditText) a.findViewById(R.id.et_loan)).setText("40000");
        // Typing the salary alone updates the base, with no calculate press; while the box is
        // unticked, 40000 is capped at this limit.
        assertEquals("35283.0", social.getText().toString());
        assertEquals("(上限)", text(a, R.id.tv_social_min_tag));
        assertFalse(social.isEnabled());

        box.setChecked(true);
        assertTrue(social.isEnabled());
        social.setText("20000");
        calculate();
        // The ticked base of 20000 is used: 8 % of it is 1600 and 16 % is 3200.
        assertEquals("养老保险 | 1600.00(8.0) | 3200.00(16.0)", row(a.findViewById(R.id.social_container), 1));

        box.setChecked(false);
        assertEquals("35283.0", social.getText().toString());
        ((EditText) a.findViewById(R.id.et_loan)).setText("3000");
        assertEquals("6821.0", social.getText().toString());
        assertEquals("(下限)", text(a, R.id.tv_social_min_tag));
        // The housing-fund base shows the salary itself, not the lower limit applied to social
        // insurance.
        assertEquals("3000.0", text(a, R.id.et_accumulation));
    }
}
