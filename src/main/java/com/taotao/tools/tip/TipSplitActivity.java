/*
 * Reads a bill, a tip percentage and a head count from three fields when the button is pressed. It
 * splits the bill through TipSplitMath, shows tip, total and per-person share as one string, and
 * reads them aloud through AppVoice. A blank or unparsable field, or a head count below one, stops
 * with a toast before any calculation runs.
 */
package com.taotao.tools.tip;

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

public class TipSplitActivity extends BaseActivity {

    private EditText etBill;
    private EditText etTipPercent;
    private EditText etPeople;
    private TextView tvResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tip_split);
        showToolbar(getString(R.string.tool_tip_split));

        etBill = findViewById(R.id.et_bill);
        etTipPercent = findViewById(R.id.et_tip_percent);
        etPeople = findViewById(R.id.et_people);
        tvResult = findViewById(R.id.tv_tip_result);
        // This listener is the only path into calculate; nothing recalculates as the user types.
        findViewById(R.id.btn_tip_calc).setOnClickListener(v -> calculate());

        AdEnv.initBannerAd(this);
    }

    private void calculate() {
        Double bill = parseDouble(etBill);
        Double tipPct = parseDouble(etTipPercent);
        Integer people = parseInt(etPeople);
        // A null from either parser means blank or non-numeric text, so one message covers both
        // cases.
        if (bill == null || tipPct == null || people == null) {
            Toast.makeText(this, R.string.input_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // Checked here because TipSplitMath.calculate throws for fewer than one person, which
        // would otherwise crash the click.
        if (people < 1) {
            Toast.makeText(this, R.string.tip_people_invalid, Toast.LENGTH_SHORT).show();
            return;
        }

        // For example bill 200, tip 15 and 3 people gives tip 30, total 230 and 76.67 each, shown
        // as "30", "230" and "76.67".
        TipSplitMath.Result result = TipSplitMath.calculate(bill, tipPct, people);
        String text = getString(R.string.tip_result_text,
                TipSplitMath.money(result.tip),
                TipSplitMath.money(result.total),
                TipSplitMath.money(result.perPerson));
        tvResult.setText(text);

        AppVoice.speak(this, CalculatorSpeak.tipSplitUtterance(
                result.tip, result.total, result.perPerson, people
        ));
    }

    /**
     * Trims the text and returns null for blank input or anything Double.parseDouble rejects, so
     * callers only test for null.
     */
    private Double parseDouble(EditText et) {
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

    /**
     * Same as parseDouble but for whole numbers, so a decimal such as "2.5" also yields null.
     */
    private Integer parseInt(EditText et) {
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
        // Stops speech before teardown so an utterance started by calculate does not keep playing
        // after the screen closes.
        AppVoice.stop();
        super.onDestroy();
    }
}
