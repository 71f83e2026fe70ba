/*
 * Checks the conversion of amounts into capital numerals, both through the screen and directly
 * through CapitalAmountMath.toCapital. The screen shows a toast for empty, unparsable or
 * out-of-range input. toCapital returns null for negative amounts and for amounts that, once
 * rounded to cents, go past 999999999999.99.
 */
package com.taotao.tools.capitalamount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.TextView;

import com.taotao.calculator.R;
import com.taotao.tools.ToolScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
public class CapitalamountActivityTest {

    @Test
    public void amountsTurnIntoCapitalsAndBadOnesToast() {
        CapitalamountActivity a = ToolScreens.open("大写转换", CapitalamountActivity.class);
        EditText amount = a.findViewById(R.id.et_amount);
        TextView result = a.findViewById(R.id.tv_capital_result);
        String[][] cases = {{"1234.56", "壹仟贰佰叁拾肆元伍角陆分"}, {"100", "壹佰元整"},
                {"1001", "壹仟零壹元整"}, {"100000000", "壹亿元整"}, {"0.5", "伍角"}};
        for (String[] c : cases) {
            amount.setText(c[0]);
            a.findViewById(R.id.btn_capital_convert).performClick();
            assertEquals(c[1], result.getText().toString());
        }
        // A lone "." is not empty, so it gets the range message rather than the fill-in message.
        String[][] bad = {{"", "请填写完整"}, {".", "请输入 0 到 999999999999.99 之间的金额"},
                {"1000000000000", "请输入 0 到 999999999999.99 之间的金额"}};
        for (String[] c : bad) {
            amount.setText(c[0]);
            a.findViewById(R.id.btn_capital_convert).performClick();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    private static String capital(String amount) {
        return CapitalAmountMath.toCapital(new BigDecimal(amount));
    }

    @Test
    public void zeroRunsReadAsOneLingAndCentsRound() {
        // A run of zeros inside the number reads as a single 零, including across the 亿 and 万
        // groups.
        assertEquals("壹亿零壹佰万元整", capital("101000000"));
        assertEquals("壹仟万零壹仟元整", capital("10001000"));
        assertEquals("壹拾万零伍元整", capital("100005"));
        assertEquals("壹元零伍分", capital("1.05"));
        assertEquals("伍分", capital("0.05"));
        assertEquals("零元整", capital("0"));
        // 0.005 rounds up to one cent, while 999999999999.995 rounds up past the limit and gives
        // null.
        assertEquals("壹分", capital("0.005"));
        assertEquals("玖仟玖佰玖拾玖亿玖仟玖佰玖拾玖万玖仟玖佰玖拾玖元玖角玖分", capital("999999999999.99"));
        assertNull(capital("999999999999.995"));
        assertNull(capital("-1"));
    }
}
