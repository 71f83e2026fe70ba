/*
 * Computes, on a button tap, the first monthly payment of a consumer loan under both
 * equal-installment and equal-principal repayment, plus total interest. calculate reads amount,
 * years and rate. It rejects missing or unparsable input with one toast, and out-of-range or
 * unusable input with another. It then builds both loan objects from the same amount, month count,
 * monthly rate and today's date, shows the formatted figures and speaks them. onDestroy stops the
 * voice output.
 */
package com.taotao.tools.consumerloan;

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
import com.taotao.tools.houseloans.bean.EquivalentPrincipalInterestLoan;
import com.taotao.tools.houseloans.bean.EquivalentPrincipalLoan;

import java.util.Date;
import java.util.Locale;

/**
 * 消费贷计算器：按等额本息与等额本金计算首月月供及总利息。
 */
public class ConsumerLoanActivity extends BaseActivity {

    private EditText etAmount;
    private EditText etYears;
    private EditText etRate;
    private TextView tvResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consumer_loan);
        showToolbar(getString(R.string.tool_consumer_loan));

        etAmount = findViewById(R.id.et_loan_amount);
        etYears = findViewById(R.id.et_loan_years);
        etRate = findViewById(R.id.et_loan_rate);
        tvResult = findViewById(R.id.tv_loan_result);

        findViewById(R.id.btn_loan_calc).setOnClickListener(v -> calculate());

        AdEnv.initBannerAd(this);
    }

    private void calculate() {
        Double amount = parseDouble(etAmount);
        Integer years = parseInt(etYears);
        Double rate = parseDouble(etRate);
        // A null here means the field was empty or did not parse.
        if (amount == null || years == null || rate == null) {
            Toast.makeText(this, R.string.input_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // Amount and rate must be positive, and the term must be 1 to 10 whole years.
        if (amount <= 0 || years < 1 || years > 10 || rate <= 0) {
            Toast.makeText(this, R.string.loan_input_invalid, Toast.LENGTH_SHORT).show();
            return;
        }

        // The rate is read as an annual percentage: dividing by 1200 converts it to a monthly
        // fraction; e.g. 3 years at 4.8 gives 36 months at 0.004.
        int months = years * 12;
        float monthlyRate = (float) (rate / 1200.0);
        Date today = new Date();
        EquivalentPrincipalInterestLoan equalPi = new EquivalentPrincipalInterestLoan(
                "等额本息", 0, "明细", amount.floatValue(), months, monthlyRate, today);
        EquivalentPrincipalLoan equalP = new EquivalentPrincipalLoan(
                "等额本金", 0, "明细", amount.floatValue(), months, monthlyRate, today);

        // Either loan object reporting itself unusable gets the same invalid-input toast as the
        // range check.
        if (!equalPi.isEnable() || !equalP.isEnable()) {
            Toast.makeText(this, R.string.loan_input_invalid, Toast.LENGTH_SHORT).show();
            return;
        }

        float firstPi = equalPi.getMonthRepay(1);
        float firstP = equalP.getMonthRepay(1);
        // Total interest comes only from the equal-installment loan.
        float totalInterest = equalPi.getTotalInterest();
        tvResult.setText(getString(R.string.loan_result_text,
                money(firstPi), money(firstP), money(totalInterest)));
        AppVoice.speak(this, CalculatorSpeak.loanUtterance(firstPi, firstP, totalInterest));
    }

    /**
     * Rounds to cents, then drops the decimals when the result is within 0.001 of a whole number;
     * e.g. 1200.004 gives "1200" and 1234.5 gives "1234.50".
     */
    private static String money(float value) {
        double rounded = Math.round(value * 100.0) / 100.0;
        if (Math.abs(rounded - Math.round(rounded)) < 1e-3) {
            return String.valueOf(Math.round(rounded));
        }
        return String.format(Locale.CHINA, "%.2f", rounded);
    }

    private Double parseDouble(EditText editText) {
        String text = textOf(editText);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private Integer parseInt(EditText editText) {
        String text = textOf(editText);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Returns the trimmed text, or "" when the field has no text object, so the parsers only have
     * to test for empty.
     */
    private static String textOf(EditText editText) {
        if (editText.getText() == null) {
            return "";
        }
        return editText.getText().toString().trim();
    }

    @Override
    protected void onDestroy() {
        // Stops the voice output started by calculate when the screen is destroyed.
        AppVoice.stop();
        super.onDestroy();
    }
}
