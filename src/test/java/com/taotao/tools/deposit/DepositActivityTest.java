/*
 * Checks the three calculators on the 存款复利 screen: simple interest, yearly compound interest and a
 * monthly deposit plan. Each test types inputs, presses a button and compares the result line with
 * deposit_result formatted from the expected interest and total. Invalid input must raise the
 * input_required toast instead.
 */
package com.taotao.tools.deposit;

import static com.taotao.tools.ToolScreens.open;
import static com.taotao.tools.ToolScreens.text;
import static com.taotao.tools.ToolScreens.type;
import static org.junit.Assert.assertEquals;

import com.taotao.calculator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DepositActivityTest {

    private static void press(DepositActivity a, int button) {
        // The toast record is cleared before every press, so a later check of the latest toast
        // sees only what this press raised and not an older toast.
        ShadowToast.reset();
        a.findViewById(button).performClick();
    }

    @Test
    public void simpleCompoundAndMonthlyInterest() {
        DepositActivity a = open("存款复利", DepositActivity.class);
        type(a, R.id.et_simple_principal, "10000", R.id.et_simple_rate, "3", R.id.et_simple_years, "2");
        press(a, R.id.btn_simple);
        // 10000 × 3% × 2 years = 600 interest, 10600 in total.
        assertEquals(a.getString(R.string.deposit_result, "600", "10600"), text(a, R.id.tv_simple_result));

        type(a, R.id.et_compound_principal, "10000", R.id.et_compound_rate, "3", R.id.et_compound_years, "2");
        press(a, R.id.btn_compound);
        // 10000 × 1.03² = 10609, so yearly compounding adds 9 over the simple case.
        assertEquals(a.getString(R.string.deposit_result, "609", "10609"), text(a, R.id.tv_compound_result));

        type(a, R.id.et_dca_monthly, "1000", R.id.et_dca_rate, "12", R.id.et_dca_months, "12");
        press(a, R.id.btn_dca);
        // The figures match deposits at each month's end compounded at 1% a month: 1000 × (1.01¹²
        // − 1) / 0.01 = 12682.50, and subtracting the 12000 paid in leaves 682.50.
        assertEquals(a.getString(R.string.deposit_result, "682.50", "12682.50"), text(a, R.id.tv_dca_result));

        type(a, R.id.et_simple_principal, "");
        press(a, R.id.btn_simple);
        assertEquals(a.getString(R.string.input_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fractionalWholeAndZeroRateRules() {
        DepositActivity a = open("存款复利", DepositActivity.class);
        // Simple interest takes half a year; compound takes whole years only.
        type(a, R.id.et_simple_principal, "10000", R.id.et_simple_rate, "3", R.id.et_simple_years, "0.5");
        press(a, R.id.btn_simple);
        // 10000 × 3% × 0.5 = 150.
        assertEquals(a.getString(R.string.deposit_result, "150", "10150"), text(a, R.id.tv_simple_result));
        type(a, R.id.et_compound_principal, "10000", R.id.et_compound_rate, "3", R.id.et_compound_years, "1.5");
        press(a, R.id.btn_compound);
        assertEquals(a.getString(R.string.input_required), ShadowToast.getTextOfLatestToast());

        // At 0 % the monthly plan is a plain sum; it needs at least one month.
        type(a, R.id.et_dca_monthly, "1000", R.id.et_dca_rate, "0", R.id.et_dca_months, "12");
        press(a, R.id.btn_dca);
        assertEquals(a.getString(R.string.deposit_result, "0", "12000"), text(a, R.id.tv_dca_result));
        type(a, R.id.et_dca_months, "0");
        press(a, R.id.btn_dca);
        // A month count of zero is rejected in the same way as a blank field.
        assertEquals(a.getString(R.string.input_required), ShadowToast.getTextOfLatestToast());
    }
}
