/*
 * Runs three independent deposit calculators on one screen: simple interest, yearly compound
 * interest and monthly fixed investment. Each button reads only its own three fields and rejects
 * blank, unparseable or out-of-range input with a toast. Valid input goes to the matching
 * DepositMath method, and the result is written into that calculator's TextView and spoken through
 * AppVoice. Closing the screen stops any speech still playing.
 */
package com.taotao.tools.deposit;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.calculator.voice.AppVoice;
import com.taotao.tools.calculator.voice.CalculatorSpeak;
import com.taotao.tools.env.AdEnv;

public class DepositActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit);
        showToolbar(getString(R.string.tool_deposit));

        findViewById(R.id.btn_simple).setOnClickListener(v -> calcSimple());
        findViewById(R.id.btn_compound).setOnClickListener(v -> calcCompound());
        findViewById(R.id.btn_dca).setOnClickListener(v -> calcDca());
        AdEnv.initBannerAd(this);
    }

    /**
     * Years are parsed as a double, so fractional terms such as 1.5 are allowed. The rate is not
     * range-checked, so a negative rate gives negative interest. Example: 10000 at 3 for 2 years
     * gives interest 600 and total 10600.
     */
    private void calcSimple() {
        Double p = parseDouble(R.id.et_simple_principal);
        Double r = parseDouble(R.id.et_simple_rate);
        Double y = parseDouble(R.id.et_simple_years);
        if (p == null || r == null || y == null || p < 0 || y < 0) {
            toastRequired();
            return;
        }
        DepositMath.Result res = DepositMath.simple(p, r, y);
        show(R.id.tv_simple_result, res);
        AppVoice.speak(this, CalculatorSpeak.depositUtterance("单利", res.interest, res.total));
    }

    private void calcCompound() {
        Double p = parseDouble(R.id.et_compound_principal);
        Double r = parseDouble(R.id.et_compound_rate);
        // Compound years must be a whole number. An input such as "2.5" fails Integer.parseInt,
        // comes back null and triggers the toast.
        Integer y = parseInt(R.id.et_compound_years);
        if (p == null || r == null || y == null || p < 0 || y < 0) {
            toastRequired();
            return;
        }
        DepositMath.Result res = DepositMath.compound(p, r, y);
        show(R.id.tv_compound_result, res);
        AppVoice.speak(this, CalculatorSpeak.depositUtterance("复利", res.interest, res.total));
    }

    private void calcDca() {
        Double monthly = parseDouble(R.id.et_dca_monthly);
        Double annual = parseDouble(R.id.et_dca_rate);
        Integer months = parseInt(R.id.et_dca_months);
        // At least one month is required, so 0 months is rejected here rather than reaching
        // DepositMath.dca.
        if (monthly == null || annual == null || months == null || monthly < 0 || months < 1) {
            toastRequired();
            return;
        }
        DepositMath.Result res = DepositMath.dca(monthly, annual, months);
        show(R.id.tv_dca_result, res);
        AppVoice.speak(this, CalculatorSpeak.depositUtterance("定投", res.interest, res.total));
    }

    /**
     * Both values go through DepositMath.money, so whole amounts show without decimals, for
     * example "600" instead of "600.00".
     */
    private void show(int id, DepositMath.Result res) {
        TextView tv = findViewById(id);
        tv.setText(getString(R.string.deposit_result,
                DepositMath.money(res.interest), DepositMath.money(res.total)));
    }

    private void toastRequired() {
        Toast.makeText(this, R.string.input_required, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns null for empty, whitespace-only or unparseable text, and every caller treats null
     * the same as a missing field.
     */
    private Double parseDouble(int id) {
        EditText et = findViewById(id);
        String s = et.getText() == null ? "" : et.getText().toString().trim();
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Integer parseInt(int id) {
        EditText et = findViewById(id);
        String s = et.getText() == null ? "" : et.getText().toString().trim();
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        // Speech is stopped before teardown so it does not keep talking after the screen is gone.
        AppVoice.stop();
        super.onDestroy();
    }
}
