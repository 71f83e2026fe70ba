/*
 * Reads price, discount and tax rate when the calculate button is pressed, checks all three at
 * once, and fills one formatted result string with the paid price, the saving, the tax and the
 * total. Nothing is kept between presses, and the banner ad is set up once in onCreate.
 */
package com.taotao.tools.percent;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;
import com.taotao.tools.tip.TipSplitMath;

/**
 * Price, discount (the percentage paid: 80 is 八折) and tax rate in; discounted price, saving, tax
 * on the discounted price and total out. An empty discount means none, an empty rate no tax.
 */
public class PercentTaxActivity extends BaseActivity {

    private EditText etPrice;
    private EditText etDiscount;
    private EditText etTaxRate;
    private TextView tvResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_percent_tax);
        showToolbar(getString(R.string.tool_percent_tax));

        etPrice = findViewById(R.id.et_price);
        etDiscount = findViewById(R.id.et_discount);
        etTaxRate = findViewById(R.id.et_tax_rate);
        tvResult = findViewById(R.id.tv_percent_result);
        findViewById(R.id.btn_percent_calc).setOnClickListener(v -> calculate());

        AdEnv.initBannerAd(this);
    }

    private void calculate() {
        Double price = parse(etPrice, null);
        // Only price has no empty default, so a blank price is the one blank field that shows the
        // toast; a blank discount gives 100.0, which means full price, and a blank rate gives 0.0,
        // which means no tax.
        Double discount = parse(etDiscount, 100.0);
        Double rate = parse(etTaxRate, 0.0);
        if (price == null || discount == null || rate == null) {
            Toast.makeText(this, R.string.input_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // Example: price 200, discount 80 and rate 6 give paid 200 × 80 / 100 = 160 and tax 160 ×
        // 6 / 100 = 9.6, so the saving is 40 and the total 169.6.
        double paid = TipSplitMath.round2(price * discount / 100.0);
        double tax = TipSplitMath.round2(paid * rate / 100.0);
        tvResult.setText(getString(R.string.percent_result_text,
                TipSplitMath.money(paid),
                TipSplitMath.money(price - paid),
                TipSplitMath.money(tax),
                TipSplitMath.money(paid + tax)));
    }

    /** Empty text gives emptyValue; text that does not parse gives null. */
    private Double parse(EditText et, Double emptyValue) {
        // Trimming makes text of only spaces count as empty.
        String s = et.getText().toString().trim();
        if (TextUtils.isEmpty(s)) {
            return emptyValue;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
