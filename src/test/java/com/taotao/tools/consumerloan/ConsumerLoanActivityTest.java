/*
 * Opens the car and consumer loan screen with amount, years and annual rate typed in. The result
 * line must show the equal-instalment payment, the first payment of the equal-principal plan, and
 * the interest, formatted through the screen's own string resource. Term limits, zero values and a
 * missing field are checked through the toast they raise.
 */
package com.taotao.tools.consumerloan;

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
public class ConsumerLoanActivityTest {

    /**
     * Each call opens a new screen, fills all three fields and presses calculate once.
     */
    private ConsumerLoanActivity calc(String amount, String years, String rate) {
        ConsumerLoanActivity a = open("车贷消费贷", ConsumerLoanActivity.class);
        type(a, R.id.et_loan_amount, amount, R.id.et_loan_years, years, R.id.et_loan_rate, rate);
        a.findViewById(R.id.btn_loan_calc).performClick();
        return a;
    }

    @Test
    public void showsBothRepaymentsAndInterestAndRejectsElevenYears() {
        // 6% a year is 0.5% a month. The equal-principal first month is 100000/36 + 500 = 3277.78,
        // and the equal-instalment payment is 3042.19.
        ConsumerLoanActivity a = calc("100000", "3", "6");
        // The total repaid is a float, whose step near 109519 is 1/128: the interest 9518.9748 shows as 9518.98.
        assertEquals(a.getString(R.string.loan_result_text, "3042.19", "3277.78", "9518.98"),
                text(a, R.id.tv_loan_result));

        // Eleven years is past the ten-year limit, so the calculation is refused.
        type(a, R.id.et_loan_years, "11");
        a.findViewById(R.id.btn_loan_calc).performClick();
        assertEquals(a.getString(R.string.loan_input_invalid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void termLimitsAndMissingInput() {
        // 1 and 10 years are the ends of the accepted range; 9.375 % a year is 1/128 a month.
        ConsumerLoanActivity a = calc("12000", "1", "9.375");
        // Equal principal: 12000/12 + 12000/128 = 1000 + 93.75 = 1093.75 in the first month.
        assertEquals(a.getString(R.string.loan_result_text, "1051.51", "1093.75", "618.07"),
                text(a, R.id.tv_loan_result));
        type(a, R.id.et_loan_years, "10");
        a.findViewById(R.id.btn_loan_calc).performClick();
        // Over 120 months the first equal-principal payment is 12000/120 + 93.75 = 193.75.
        assertEquals(a.getString(R.string.loan_result_text, "154.46", "193.75", "6534.84"),
                text(a, R.id.tv_loan_result));

        // A term, rate or amount of zero is each rejected as invalid input.
        for (String[] in : new String[][]{{"12000", "0", "9"}, {"12000", "1", "0"}, {"0", "1", "9"}}) {
            type(a, R.id.et_loan_amount, in[0], R.id.et_loan_years, in[1], R.id.et_loan_rate, in[2]);
            a.findViewById(R.id.btn_loan_calc).performClick();
            assertEquals(a.getString(R.string.loan_input_invalid), ShadowToast.getTextOfLatestToast());
        }
        // An empty rate gives the input-required toast rather than the invalid one.
        type(a, R.id.et_loan_rate, "");
        a.findViewById(R.id.btn_loan_calc).performClick();
        assertEquals(a.getString(R.string.input_required), ShadowToast.getTextOfLatestToast());
    }
}
