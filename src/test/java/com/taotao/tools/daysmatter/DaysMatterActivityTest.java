/*
 * Adds three countdown events to the days-matter screen, one in the future, one in the past and
 * one today. Checks the row text for each case. The list must survive reopening the screen. A long
 * press deletes an event, and the deletion must survive another reopening.
 */
package com.taotao.tools.daysmatter;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taotao.calculator.R;
import com.taotao.tools.ToolScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DaysMatterActivityTest {

    /**
     * Formats a date the same way as the rows show it.
     */
    private static String ymd(Calendar c) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c.getTime());
    }

    /**
     * Each child of the event list is a TextView holding one event's two-line text.
     */
    private static List<String> rows(DaysMatterActivity a) {
        LinearLayout list = a.findViewById(R.id.ll_events);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return out;
    }

    @Test
    public void eventsCountDaysStayKeptAndLongPressDeletes() {
        DaysMatterActivity a = ToolScreens.open("倒数日", DaysMatterActivity.class);
        EditText title = a.findViewById(R.id.et_event_title);
        // Adding with an empty title gives a toast.
        a.findViewById(R.id.btn_add_event).performClick();
        assertEquals("请输入事件名称", ShadowToast.getTextOfLatestToast());

        Calendar ahead = ToolScreens.daysFromNow(10);
        Calendar past = ToolScreens.daysFromNow(-3);
        Calendar today = ToolScreens.daysFromNow(0);
        Object[][] events = {{"生日", ahead}, {"入职", past}, {"纪念日", today}};
        for (Object[] e : events) {
            title.setText((String) e[0]);
            // pickDate sets the chosen Calendar on the date field before adding.
            ToolScreens.pickDate(a.findViewById(R.id.tv_event_date), (Calendar) e[1]);
            a.findViewById(R.id.btn_add_event).performClick();
        }
        // Rows keep the order they were added in. Future dates show the days left, past dates the
        // days gone, and today its own line.
        List<String> expected = List.of("生日（" + ymd(ahead) + "）\n还有 10 天",
                "入职（" + ymd(past) + "）\n已经 3 天", "纪念日（" + ymd(today) + "）\n就是今天");
        assertEquals(expected, rows(a));

        // A new screen instance lists the same events, so they are stored between screens.
        DaysMatterActivity again = ToolScreens.open("倒数日", DaysMatterActivity.class);
        assertEquals(expected, rows(again));
        ((LinearLayout) again.findViewById(R.id.ll_events)).getChildAt(1).performLongClick();
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(expected.get(0), expected.get(2)), rows(again));
        // A third opening shows the deletion was stored as well.
        assertEquals(List.of(expected.get(0), expected.get(2)),
                rows(ToolScreens.open("倒数日", DaysMatterActivity.class)));
    }
}
