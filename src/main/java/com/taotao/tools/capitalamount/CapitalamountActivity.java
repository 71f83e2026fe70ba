/*
 * Takes the typed amount as text, parses it into a BigDecimal and shows what
 * CapitalAmountMath.toCapital makes of it. Empty text, text that does not parse, and amounts
 * toCapital refuses each end in a toast and leave the last result on screen.
 */
package com.taotao.tools.capitalamount;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;

import java.math.BigDecimal;

/** An amount in yuan in, its capital form for cheques and receipts out. */
public class CapitalamountActivity extends BaseActivity {

    private EditText etAmount;
    private TextView tvResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capital_amount);
        showToolbar(getString(R.string.tool_capital_amount));

        etAmount = findViewById(R.id.et_amount);
        tvResult = findViewById(R.id.tv_capital_result);
        findViewById(R.id.btn_capital_convert).setOnClickListener(v -> convert());

        AdEnv.initBannerAd(this);
    }

    private void convert() {
        String s = etAmount.getText().toString().trim();
        if (TextUtils.isEmpty(s)) {
            Toast.makeText(this, R.string.input_required, Toast.LENGTH_SHORT).show();
            return;
        }
        String capital;
        try {
            // The BigDecimal constructor throws NumberFormatException on text such as "12a" or
            // "1.2.3". toCapital then rounds to fen, so "1.005" becomes 1.01 and shows 壹元零壹分.
            capital = CapitalAmountMath.toCapital(new BigDecimal(s));
        } catch (NumberFormatException e) {
            capital = null;
        }
        // Null here covers both a parse failure and an amount that is negative or rounds to LIMIT
        // or more, so both get the same message.
        if (capital == null) {
            Toast.makeText(this, R.string.capital_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        tvResult.setText(capital);
    }
}
