/*
 * Opens the life-clock tool the way a user does, from the main tool list, and checks its two pages
 * and its disclaimer. A date a whole number of days before today is set through the real date
 * picker dialog. The counts each page shows are then compared with integer arithmetic on that
 * span. The disclaimer test opens the screen twice to show that closing the disclaimer persists.
 */
package com.taotao.tools.lifeclock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.taotao.calculator.R;
import com.taotao.tools.home.MainActivity;
import com.taotao.tools.home.manager.Function;
import com.taotao.tools.home.manager.FunctionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.TimeZone;

/** 生命时钟, opened from the tool list: the clock page, the life page and the disclaimer. */
@RunWith(RobolectricTestRunner.class)
public class LifeClockActivityTest {

    @Before
    public void fixZone() {
        // Whole days only come out even where no daylight-saving change lies in between.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    private static LifeClockActivity open() {
        // Searches every registered function for the one with this name and opens it, which makes
        // the main screen start LifeClockActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FunctionManager mgr = FunctionManager.getMgr(main);
        for (Function f : mgr.getAllFunctions()) {
            if ("生命时钟".equals(f.getName())) {
                mgr.open(main, f);
            }
        }
        // The activity is built from the intent the main screen started, so it receives whatever
        // opening the function put in it.
        LifeClockActivity a = Robolectric.buildActivity(LifeClockActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Idling lets the pager attach its fragments, so page can find their views.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static View page(LifeClockActivity a, Class<? extends Fragment> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(type + " not shown");
    }

    /** Presses the date button and picks the date {@code days} before today. */
    private static void pickDaysAgo(View button, int days) {
        button.performClick();
        // Calendar uses the default zone, which fixZone set to UTC, so stepping back whole days
        // keeps the time of day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the positive button lets the page update its counts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void clockPageCountsTheTimeSinceADate() {
        View clock = page(open(), ClockFragment.class);
        pickDaysAgo(clock.findViewById(R.id.bt_day), 1000);
        // 1000 days truncate to 2 years at 365 days, 33 months at 30 days and 142 weeks at 7;
        // hours and minutes are 1000×24 and 24000×60.
        assertEquals("2", text(clock, R.id.tv_clock1));
        assertEquals("2", text(clock, R.id.tv_year));
        assertEquals("33", text(clock, R.id.tv_month));
        assertEquals("142", text(clock, R.id.tv_week));
        assertEquals("1000", text(clock, R.id.tv_day));
        assertEquals("24000", text(clock, R.id.tv_hour));
        assertEquals("1440000", text(clock, R.id.tv_minute));
    }

    @Test
    public void lifePageShowsWhatRemains() {
        LifeClockActivity a = open();
        ((ViewPager) a.findViewById(R.id.vp_life)).setCurrentItem(1);
        View life = page(a, LifeFragment.class);
        ((EditText) life.findViewById(R.id.et_age)).setText("80");
        // With an expected age of 80, 80×365 − 10000 leaves 19200 days, which is 640 months at 30
        // days, 460800 hours and 27648000 minutes.
        pickDaysAgo(life.findViewById(R.id.btn_life), 10000);
        assertEquals("53", text(life, R.id.tv_life));
        assertEquals("640", text(life, R.id.tv_month));
        assertEquals("19200", text(life, R.id.tv_day));
        assertEquals("460800", text(life, R.id.tv_hour));
        assertEquals("27648000", text(life, R.id.tv_minute));
        // Five days of seven are working days, two are weekend.
        assertEquals("13714", text(life, R.id.tv_workingday));
        // 19200×5/7 truncates to 13714 and 19200×2/7 truncates to 5485.
        assertEquals("5485", text(life, R.id.tv_weekend));
    }

    @Test
    public void closedDisclaimerStaysClosed() {
        LifeClockActivity a = open();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_life_disclaimer).getVisibility());
        a.findViewById(R.id.tv_life_disclaimer_close).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.ll_life_disclaimer).getVisibility());
        // A freshly opened screen must keep the disclaimer hidden, so closing it is remembered
        // across launches.
        assertEquals(View.GONE, open().findViewById(R.id.ll_life_disclaimer).getVisibility());
    }
}
