/*
 * Opens the period predictor, checks its prompt when no start date is chosen and its default cycle
 * of 28 and length of 5. It then picks start dates with the predict helper and reads single lines
 * of the result by index: 0 the next period, 1 the days until it, 2 ovulation, 3 the fertile
 * window. A second opening at the end checks which inputs and which result come back.
 */
package com.taotao.tools.period;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.taotao.calculator.R;
import com.taotao.tools.ToolScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PeriodActivityTest {

    /** Picks the last start, presses 计算 and returns the result's lines. */
    private static String[] predict(PeriodActivity a, Calendar lastStart) {
        ToolScreens.pickDate(a.findViewById(R.id.tv_last_start), lastStart);
        a.findViewById(R.id.btn_period_calc).performClick();
        return ((TextView) a.findViewById(R.id.tv_period_result)).getText().toString().split("\n");
    }

    @Test
    public void predictsNextPeriodOvulationAndFertileWindowAndKeepsInputs() {
        PeriodActivity a = ToolScreens.open("姨妈期", PeriodActivity.class);
        a.findViewById(R.id.btn_period_calc).performClick();
        assertEquals("请选择上次经期第一天", ShadowToast.getTextOfLatestToast());
        EditText cycle = a.findViewById(R.id.et_cycle);
        EditText length = a.findViewById(R.id.et_period_length);
        assertEquals("28", cycle.getText().toString());
        assertEquals("5", length.getText().toString());

        Calendar dec1 = Calendar.getInstance();
        dec1.set(2026, Calendar.DECEMBER, 1);
        String[] lines = predict(a, dec1);
        // 1 December plus a 28-day cycle is 29 December, and five days counted from it end on 2
        // January.
        assertEquals("下次经期 2026-12-29 至 2027-01-02", lines[0]);
        // Ovulation falls 14 days before the next start (29 − 14 = 15), and the fertile window
        // runs from five days before it to one day after.
        assertEquals("排卵日 2026-12-15", lines[2]);
        assertEquals("易孕期 2026-12-10 至 2026-12-16", lines[3]);

        // The days until the next start, from today.
        assertEquals("今天开始", predict(a, ToolScreens.daysFromNow(-28))[1]);
        assertEquals("已推迟 2 天", predict(a, ToolScreens.daysFromNow(-30))[1]);
        cycle.setText("30");
        length.setText("6");
        // With a 30-day cycle, a start 20 days ago leaves 30 − 20 = 10 days.
        assertEquals("距下次还有 10 天", predict(a, ToolScreens.daysFromNow(-20))[1]);

        cycle.setText("");
        a.findViewById(R.id.btn_period_calc).performClick();
        assertEquals("请填写完整", ShadowToast.getTextOfLatestToast());

        // The cycle cleared before the refused press does not come back; the values and result of
        // the last successful calculation do.
        PeriodActivity again = ToolScreens.open("姨妈期", PeriodActivity.class);
        assertEquals("30", ((EditText) again.findViewById(R.id.et_cycle)).getText().toString());
        assertEquals("6", ((EditText) again.findViewById(R.id.et_period_length)).getText().toString());
        assertEquals("距下次还有 10 天",
                ((TextView) again.findViewById(R.id.tv_period_result)).getText().toString().split("\n")[1]);
    }
}
