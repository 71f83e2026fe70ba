/*
 * Checks the date calculator screen: the default and picked date ranges give day and workday
 * counts, and the birthday countdown works with and without a birth year. Dates are picked through
 * the real DatePickerDialog. Invalid or missing birthday fields are checked through the toast they
 * raise.
 */
package com.taotao.tools.datecalc;

import static com.taotao.tools.ToolScreens.open;
import static com.taotao.tools.ToolScreens.text;
import static com.taotao.tools.ToolScreens.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.taotao.calculator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class DateCalcActivityTest {

    /**
     * month is 1-based here and converted to the picker's 0-based month; idling delivers the
     * dialog's callback.
     */
    private static void pick(DateCalcActivity a, int dateView, int year, int month, int day) {
        a.findViewById(dateView).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void birthday(DateCalcActivity a, String month, String day, String year) {
        // Clearing earlier toasts makes the latest toast belong to this click only.
        ShadowToast.reset();
        type(a, R.id.et_birth_month, month, R.id.et_birth_day, day, R.id.et_birth_year, year);
        a.findViewById(R.id.btn_birthday).performClick();
    }

    @Test
    public void weekAheadAndBirthdayCountdown() {
        DateCalcActivity a = open("日期计算", DateCalcActivity.class);
        a.findViewById(R.id.btn_date_diff).performClick();
        // The default range is seven days, and any seven consecutive days hold exactly five
        // weekdays, so 7 and 5 hold on any run date.
        assertEquals(a.getString(R.string.date_diff_result, 7, 5), text(a, R.id.tv_date_diff));

        LocalDate tomorrow = LocalDate.now().plusDays(1);
        String m = String.valueOf(tomorrow.getMonthValue());
        String d = String.valueOf(tomorrow.getDayOfMonth());
        // With no year the result has no age; tomorrow is one day away.
        birthday(a, m, d, "");
        assertEquals(a.getString(R.string.birthday_result, 1), text(a, R.id.tv_birthday_result));
        // Born 1990, the birthday still to come: one year short of tomorrow's year minus 1990.
        birthday(a, m, d, "1990");
        assertEquals(a.getString(R.string.birthday_result_age, 1, tomorrow.getYear() - 1991),
                text(a, R.id.tv_birthday_result));

        // The screen rejects February 30.
        birthday(a, "2", "30", "");
        assertEquals(a.getString(R.string.date_invalid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedDatesCountWorkdaysAfterTheStartInEitherOrder() {
        DateCalcActivity a = open("日期计算", DateCalcActivity.class);
        // 2024-03-01 is a Friday and 2024-03-04 a Monday.
        pick(a, R.id.tv_date_from, 2024, 3, 1);
        pick(a, R.id.tv_date_to, 2024, 3, 4);
        assertEquals("2024-03-01", text(a, R.id.tv_date_from));
        a.findViewById(R.id.btn_date_diff).performClick();
        // Friday to Monday: the Friday itself and the weekend do not count.
        assertEquals(a.getString(R.string.date_diff_result, 3, 1), text(a, R.id.tv_date_diff));

        // The start is now Monday 11 March, after the end. The days after 4 March up to the 11th
        // hold five workdays: the 5th to 8th and the 11th.
        pick(a, R.id.tv_date_from, 2024, 3, 11);
        a.findViewById(R.id.btn_date_diff).performClick();
        assertEquals(a.getString(R.string.date_diff_result, 7, 5), text(a, R.id.tv_date_diff));
    }

    @Test
    public void birthdayTodayAndInputChecks() {
        DateCalcActivity a = open("日期计算", DateCalcActivity.class);
        LocalDate today = LocalDate.now();
        // A birthday today is zero days away, and the age has already reached the full year
        // difference.
        birthday(a, String.valueOf(today.getMonthValue()), String.valueOf(today.getDayOfMonth()), "1990");
        assertEquals(a.getString(R.string.birthday_result_age, 0, today.getYear() - 1990),
                text(a, R.id.tv_birthday_result));

        // Month 13, April 31 and the birth year 1899 are each rejected as invalid.
        for (String[] in : new String[][]{{"13", "1", ""}, {"4", "31", ""}, {"5", "1", "1899"}}) {
            birthday(a, in[0], in[1], in[2]);
            assertEquals(a.getString(R.string.date_invalid), ShadowToast.getTextOfLatestToast());
        }
        // An empty day gives the input-required toast.
        birthday(a, "5", "", "");
        assertEquals(a.getString(R.string.input_required), ShadowToast.getTextOfLatestToast());
    }
}
