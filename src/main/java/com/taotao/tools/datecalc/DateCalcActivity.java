/*
 * Screen offering two date tools that share the DateMath helpers. Two Calendar fields hold a date
 * range, which starts as today to one week ahead; each date is changed through a date picker that
 * writes back into the field and refreshes its label. The difference button shows calendar days
 * and weekdays for that range. The birthday part reads a month, a day and an optional birth year,
 * checks them, shows the countdown and, when a year was given, the age. Both results are also
 * spoken through AppVoice, and speech is stopped in onDestroy.
 */
package com.taotao.tools.datecalc;

import android.app.DatePickerDialog;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** 日期计算（差值/工作日/生日倒计时） */
public class DateCalcActivity extends BaseActivity {

    private final Calendar from = Calendar.getInstance();
    private final Calendar to = Calendar.getInstance();
    /**
     * Used only to format the date labels.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    private TextView tvFrom;
    private TextView tvTo;
    private TextView tvDiff;
    private TextView tvBirthday;
    private EditText etMonth;
    private EditText etDay;
    private EditText etYear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_calc);
        showToolbar(getString(R.string.tool_date_calc));

        tvFrom = findViewById(R.id.tv_date_from);
        tvTo = findViewById(R.id.tv_date_to);
        tvDiff = findViewById(R.id.tv_date_diff);
        etMonth = findViewById(R.id.et_birth_month);
        etDay = findViewById(R.id.et_birth_day);
        etYear = findViewById(R.id.et_birth_year);
        tvBirthday = findViewById(R.id.tv_birthday_result);

        // Both fields also carry the current time of day; DateMath moves every value to midnight
        // before comparing.
        to.add(Calendar.DAY_OF_MONTH, 7);
        showDate(tvFrom, from);
        showDate(tvTo, to);

        tvFrom.setOnClickListener(v -> pick(from, tvFrom));
        tvTo.setOnClickListener(v -> pick(to, tvTo));
        findViewById(R.id.btn_date_diff).setOnClickListener(v -> calcDiff());
        findViewById(R.id.btn_birthday).setOnClickListener(v -> calcBirthday());

        AdEnv.initBannerAd(this);
    }

    private void pick(Calendar target, TextView view) {
        DatePickerDialog dialog = new DatePickerDialog(
                this,
                (picker, year, month, dayOfMonth) -> {
                    // The picker's month is zero-based, like Calendar.MONTH, so it is stored
                    // without conversion; the time of day stays unchanged.
                    target.set(Calendar.YEAR, year);
                    target.set(Calendar.MONTH, month);
                    target.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    showDate(view, target);
                },
                target.get(Calendar.YEAR),
                target.get(Calendar.MONTH),
                target.get(Calendar.DAY_OF_MONTH)
        );
        dialog.show();
    }

    private void showDate(TextView view, Calendar c) {
        view.setText(format.format(c.getTime()));
    }

    private void calcDiff() {
        // The order of the two dates does not matter: calendarDays takes the absolute difference
        // and workdays swaps them if needed.
        int calDays = DateMath.calendarDays(from, to);
        int workDays = DateMath.workdays(from, to);
        tvDiff.setText(getString(R.string.date_diff_result, calDays, workDays));
        AppVoice.speak(this, CalculatorSpeak.dateDiffUtterance(calDays, workDays));
    }

    private void calcBirthday() {
        Integer month = parseInt(etMonth);
        Integer day = parseInt(etDay);
        // An empty or non-numeric month or day shows input_required; range checks are left to
        // DateMath.
        if (month == null || day == null) {
            Toast.makeText(this, R.string.input_required, Toast.LENGTH_SHORT).show();
            return;
        }
        Integer birthYear = null;
        // The year is optional; if it is left empty, birthYear stays null and only the day count
        // is shown.
        String yearText = etYear.getText() == null ? "" : etYear.getText().toString().trim();
        if (!TextUtils.isEmpty(yearText)) {
            try {
                birthYear = Integer.parseInt(yearText);
            } catch (NumberFormatException e) {
                Toast.makeText(this, R.string.date_invalid, Toast.LENGTH_SHORT).show();
                return;
            }
            // 出生年须在 1900 至今年之间
            int y = Calendar.getInstance().get(Calendar.YEAR);
            // Example: with 1899 or any future year the input is rejected, while 1900 and the
            // current year are accepted.
            if (birthYear < 1900 || birthYear > y) {
                Toast.makeText(this, R.string.date_invalid, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        try {
            // DateMath throws IllegalArgumentException when the month is outside 1 to 12 or when
            // the day does not exist, such as April 31; the catch below turns that into a toast.
            DateMath.Birthday birthday = DateMath.birthday(month, day, birthYear);
            // age is null only when no birth year was entered, so this picks which text format to
            // use.
            if (birthday.age == null) {
                tvBirthday.setText(getString(R.string.birthday_result, birthday.daysLeft));
            } else {
                tvBirthday.setText(getString(R.string.birthday_result_age, birthday.daysLeft, birthday.age));
            }
            AppVoice.speak(this, CalculatorSpeak.birthdayUtterance(birthday.daysLeft, birthday.age));
        } catch (IllegalArgumentException ex) {
            Toast.makeText(this, R.string.date_invalid, Toast.LENGTH_SHORT).show();
        }
    }

    private Integer parseInt(EditText editText) {
        // Returns null for both empty and unparsable input, so the caller treats the two cases the
        // same way.
        String text = editText.getText() == null ? "" : editText.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any speech that is still playing, so it does not go on after the screen closes.
        AppVoice.stop();
        super.onDestroy();
    }
}
