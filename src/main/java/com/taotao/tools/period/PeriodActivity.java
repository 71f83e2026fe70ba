/*
 * Keeps one set of inputs in the private preferences file "period". onCreate restores them, with a
 * cycle of 28 and a length of 5 by default, and runs calculate at once when a start date was
 * saved. The date is set through pickDate's dialog in the text format that CalendarUtil reads
 * back. calculate checks the inputs, saves them, then gets every date by adding whole days to the
 * start and writes one formatted result.
 */
package com.taotao.tools.period;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;
import com.taotao.utils.CalendarUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * From the last period's first day, the cycle and the period length: the next period, the days
 * until it, the ovulation day (14 days before the next start) and the fertile window (5 days
 * before to 1 day after ovulation). The inputs are kept for the next visit.
 */
public class PeriodActivity extends BaseActivity {

    private static final String PREFS = "period";

    private TextView tvLastStart;
    private EditText etCycle;
    private EditText etLength;
    private TextView tvResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_period);
        showToolbar(getString(R.string.tool_period));

        tvLastStart = findViewById(R.id.tv_last_start);
        etCycle = findViewById(R.id.et_cycle);
        etLength = findViewById(R.id.et_period_length);
        tvResult = findViewById(R.id.tv_period_result);
        tvLastStart.setOnClickListener(v -> pickDate());
        findViewById(R.id.btn_period_calc).setOnClickListener(v -> calculate());

        SharedPreferences prefs = prefs();
        tvLastStart.setText(prefs.getString("last_start", ""));
        etCycle.setText(String.valueOf(prefs.getInt("cycle", 28)));
        etLength.setText(String.valueOf(prefs.getInt("length", 5)));
        // With no date, calculate would only show the date-required toast, so the automatic run
        // waits until a start has been saved.
        if (tvLastStart.length() > 0) {
            calculate();
        }
        AdEnv.initBannerAd(this);
    }

    private void pickDate() {
        Calendar c = Calendar.getInstance();
        // The dialog opens on the chosen date if there is one, otherwise on today.
        if (tvLastStart.length() > 0) {
            c.setTime(CalendarUtil.strToDate(tvLastStart.getText().toString()));
        }
        new DatePickerDialog(this, (view, y, m, d) -> {
            // The dialog gives a zero-based month, the same numbering Calendar uses, so it is set
            // unchanged.
            c.set(y, m, d);
            tvLastStart.setText(CalendarUtil.convertDateToString(c.getTime()));
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void calculate() {
        String last = tvLastStart.getText().toString();
        if (TextUtils.isEmpty(last)) {
            Toast.makeText(this, R.string.period_date_required, Toast.LENGTH_SHORT).show();
            return;
        }
        int cycle = parsePositive(etCycle);
        int length = parsePositive(etLength);
        // parsePositive passes negative numbers through, so this check rejects them along with
        // blank or unreadable text, which comes back as 0.
        if (cycle < 1 || length < 1) {
            Toast.makeText(this, R.string.input_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // Saving comes after the checks, so a rejected input never replaces the stored values.
        prefs().edit().putString("last_start", last).putInt("cycle", cycle).putInt("length", length).apply();

        Date start = CalendarUtil.strToDate(last);
        Date next = plusDays(start, cycle);
        // Example with cycle 28 and length 5: a start on day 0 gives the next period on days 28 to
        // 32, ovulation on day 14 and a fertile window from day 9 to day 15.
        Date ovulation = plusDays(next, -14);
        int days = CalendarUtil.daysFromToday(next);
        // A positive count is shown as days still to wait, a negative one as days late, and 0 as
        // today.
        String until = days > 0 ? getString(R.string.period_days_left, days)
                : days < 0 ? getString(R.string.period_late, -days)
                : getString(R.string.period_today);
        tvResult.setText(getString(R.string.period_result_text,
                day(next), day(plusDays(next, length - 1)), until,
                day(ovulation), day(plusDays(ovulation, -5)), day(plusDays(ovulation, 1))));
    }

    /** Text that is empty or does not parse gives 0. */
    private static int parsePositive(EditText et) {
        try {
            return Integer.parseInt(et.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Date plusDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar.add carries over month and year ends, and a negative count goes backward.
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    private static String day(Date date) {
        return CalendarUtil.convertDateToString(date);
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }
}
