/*
 * Reads height in cm, weight in kg, age and sex from the form and turns them into a BMI and a
 * Chinese weight band. It fills the result text with body-fat and basal-metabolism figures from
 * BodyMetrics, then saves one record for each successful calculation. Invalid input shows a toast
 * and saves nothing; the history button only opens the list screen.
 */
package com.taotao.tools.bmi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.bmi.BodyMetrics;
import com.taotao.tools.bmi.db.BMIRecord;
import com.taotao.tools.env.AdEnv;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 肥胖计算器：身高、体重、年龄与性别算出 BMI、体重区间、体脂率和基础代谢，每次结果存为
 * {@link BMIRecord}，历史在 {@link ViewActivity} 中查看。
 */
public class BmiActivity extends BaseActivity {

    private EditText etHeight;
    private EditText etWeight;
    private EditText etAge;
    private RadioGroup rgSex;
    private TextView tvResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bmi);
        showToolbar(getString(R.string.tool_bmi));

        etHeight = findViewById(R.id.et_height);
        etWeight = findViewById(R.id.et_weight);
        etAge = findViewById(R.id.et_age);
        rgSex = findViewById(R.id.rg_sex);
        tvResult = findViewById(R.id.tv_bmi_result);
        findViewById(R.id.btn_bmi_calc).setOnClickListener(v -> calculate());
        findViewById(R.id.btn_bmi_history).setOnClickListener(
                v -> startActivity(new Intent(this, ViewActivity.class)));

        AdEnv.initBannerAd(this);
    }

    /**
     * Every tap that passes the input checks saves a new record, so repeated taps with the same
     * input store duplicate rows.
     */
    private void calculate() {
        Double heightCm = parseDouble(etHeight);
        Double weightKg = parseDouble(etWeight);
        // The age field takes digits only (inputType number), so the value is whole.
        Double ageValue = parseDouble(etAge);
        // Empty, unparsable or non-positive values all count as missing input.
        if (heightCm == null || weightKg == null || ageValue == null
                || heightCm <= 0 || weightKg <= 0) {
            Toast.makeText(this, R.string.input_required, Toast.LENGTH_SHORT).show();
            return;
        }
        int age = ageValue.intValue();
        // Any checked button other than the female one, including none at all, counts as male.
        boolean male = rgSex.getCheckedRadioButtonId() != R.id.rb_female;
        double heightM = heightCm / 100.0;
        // Worked example: 170 cm and 65 kg give heightM 1.7 and bmi 65 / 2.89 ≈ 22.49.
        double bmi = weightKg / (heightM * heightM);
        // The band follows the value shown, so "24.0" is never labelled 正常.
        double shown = Math.round(bmi * 10.0) / 10.0;
        // For example, a bmi of 23.96 rounds to 24.0, which weightRange labels 偏胖.
        String range = weightRange(shown);
        // Body fat and BMR use the unrounded bmi and the raw inputs; the long cast truncates the
        // BMR to whole units instead of rounding it.
        tvResult.setText(getString(R.string.bmi_result_text,
                String.format(Locale.CHINA, "%.1f", shown),
                range,
                BodyMetrics.rangeHint(range),
                String.format(Locale.CHINA, "%.1f", BodyMetrics.bodyFatPercent(bmi, age, male)),
                String.valueOf((long) BodyMetrics.bmr(weightKg, heightCm, age, male))));

        BMIRecord record = new BMIRecord();
        // The record keeps the full-precision bmi, not the one-decimal value shown on screen.
        record.setResult(bmi);
        // The time is stored as text to the minute, so records saved within the same minute share
        // the same timestamp.
        record.setNowTime(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()));
        record.save();
    }

    /** Chinese adult bands: 偏瘦 below 18.5, 正常 below 24, 偏胖 below 28, otherwise 肥胖. */
    static String weightRange(double bmi) {
        // Bands are checked from the lowest up, so each upper bound is exclusive: 18.5 falls in 正常
        // and 28 falls in 肥胖.
        if (bmi < 18.5) {
            return "偏瘦";
        }
        if (bmi < 24) {
            return "正常";
        }
        if (bmi < 28) {
            return "偏胖";
        }
        return "肥胖";
    }

    /** Returns null for empty or non-numeric text. */
    private static Double parseDouble(EditText et) {
        // Surrounding spaces are trimmed off, and a null Editable is treated as empty.
        String s = et.getText() == null ? "" : et.getText().toString().trim();
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        // Any text that Double.parseDouble rejects becomes null, which calculate treats the same
        // as an empty field.
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
