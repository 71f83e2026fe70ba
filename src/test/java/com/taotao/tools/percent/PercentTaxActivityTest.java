/*
 * Opens the discount-and-tax tool through ToolScreens.open, fills price, discount and tax rate,
 * presses the calculate button and compares the four-line result. The same screen is then reused,
 * first with the optional fields blank and finally with no price.
 */
package com.taotao.tools.percent;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.taotao.calculator.R;
import com.taotao.tools.ToolScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PercentTaxActivityTest {

    @Test
    public void discountAndTaxGivePriceSavingTaxTotal() {
        PercentTaxActivity a = ToolScreens.open("折扣税费", PercentTaxActivity.class);
        EditText price = a.findViewById(R.id.et_price);
        EditText discount = a.findViewById(R.id.et_discount);
        EditText rate = a.findViewById(R.id.et_tax_rate);
        TextView result = a.findViewById(R.id.tv_percent_result);

        price.setText("200");
        discount.setText("80");
        rate.setText("6");
        a.findViewById(R.id.btn_percent_calc).performClick();
        // A discount of 80 means paying 80 %: 200 × 0.8 = 160, saving 40; 6 % of 160 is 9.60, so
        // the total is 169.60.
        assertEquals("折后价 160 元\n节省 40 元\n税费 9.60 元\n合计 169.60 元", result.getText().toString());

        // Left empty, the discount is none and the rate zero.
        discount.setText("");
        rate.setText("");
        a.findViewById(R.id.btn_percent_calc).performClick();
        assertEquals("折后价 200 元\n节省 0 元\n税费 0 元\n合计 200 元", result.getText().toString());

        price.setText("");
        a.findViewById(R.id.btn_percent_calc).performClick();
        // Price has no default, so clearing it gives this toast instead of a result.
        assertEquals("请填写完整", ShadowToast.getTextOfLatestToast());
    }
}
