/*
 * Tests the world clock as opened from the tool list. open starts MainActivity, has
 * FunctionManager open the entry named 世界时钟, and builds WorldClockActivity from the intent main
 * started. Each city is a row in clock_host with its name, time and offset from the reference
 * city. cities and row read or find rows by name, and pickInDialog chooses an item by label in the
 * latest list dialog. One test sets a time in the reference city and checks the others; the other
 * adds, removes and reopens, and checks that the last city cannot go.
 */
package com.taotao.tools.worldclock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.taotao.calculator.R;
import com.taotao.tools.home.MainActivity;
import com.taotao.tools.home.manager.Function;
import com.taotao.tools.home.manager.FunctionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** 世界时钟, opened from the tool list. */
@RunWith(RobolectricTestRunner.class)
public class WorldClockActivityTest {

    private static WorldClockActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FunctionManager mgr = FunctionManager.getMgr(main);
        for (Function f : mgr.getAllFunctions()) {
            if ("世界时钟".equals(f.getName())) {
                mgr.open(main, f);
            }
        }
        return Robolectric.buildActivity(WorldClockActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> cities(WorldClockActivity a) {
        LinearLayout host = a.findViewById(R.id.clock_host);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < host.getChildCount(); i++) {
            out.add(text(host.getChildAt(i), R.id.tv_city));
        }
        return out;
    }

    private static View row(WorldClockActivity a, String city) {
        LinearLayout host = a.findViewById(R.id.clock_host);
        // A city not shown gives index -1, for which getChildAt returns null.
        return host.getChildAt(cities(a).indexOf(city));
    }

    /** Picks {@code name} in the list dialog the last tap opened. */
    private static void pickInDialog(String name) {
        // The tapped button opened an androidx AlertDialog listing names; each item is matched by
        // its toString.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i).toString())) {
                // performItemClick fires the list's item listener as a tap would, with no row
                // view.
                list.performItemClick(null, i, i);
            }
        }
        // Idling lets the choice be applied to the screen before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenTimeInBeijingIsShownInEveryCity() {
        WorldClockActivity a = open();
        // The reference-city list is opened and 北京 chosen before a time is picked.
        a.findViewById(R.id.btn_ref).performClick();
        pickInDialog("北京");
        a.findViewById(R.id.btn_pick_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets 09:00 in the picker and confirms with the positive button; the idle then applies
        // the time.
        picker.updateTime(9, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 新德里 is added after the time is set and must still show that same moment.
        a.findViewById(R.id.btn_add_city).performClick();
        pickInDialog("新德里");

        assertEquals("北京", text(a.getWindow().getDecorView(), R.id.tv_ref_city));
        assertEquals("09:00:00", text(row(a, "北京"), R.id.tv_time));
        // The reference row shows 参考 in place of an offset.
        assertEquals("参考", text(row(a, "北京"), R.id.tv_offset));
        // With 北京 at UTC+8, 东京 at UTC+9 is one hour ahead (10:00). 新德里 at UTC+5:30 is 2 h 30 min
        // behind (06:30).
        assertEquals("10:00:00", text(row(a, "东京"), R.id.tv_time));
        assertEquals("快 1 小时", text(row(a, "东京"), R.id.tv_offset));
        assertEquals("06:30:00", text(row(a, "新德里"), R.id.tv_time));
        assertEquals("慢 2 小时 30 分钟", text(row(a, "新德里"), R.id.tv_offset));
    }

    @Test
    public void citiesAreAddedRemovedAndKeptButNeverAllRemoved() {
        WorldClockActivity a = open();
        // The five default cities, in order; an added city goes to the end.
        assertEquals(List.of("北京", "东京", "伦敦", "纽约", "洛杉矶"), cities(a));
        a.findViewById(R.id.btn_add_city).performClick();
        pickInDialog("悉尼");
        row(a, "伦敦").findViewById(R.id.btn_remove).performClick();
        assertEquals(List.of("北京", "东京", "纽约", "洛杉矶", "悉尼"), cities(a));

        // Removing the reference hands its place to the first city left.
        row(a, "北京").findViewById(R.id.btn_remove).performClick();
        // The reference line is read from the whole window, outside the city rows.
        assertEquals("东京", text(a.getWindow().getDecorView(), R.id.tv_ref_city));

        // Reopening from the list shows the saved cities and reference.
        WorldClockActivity again = open();
        assertEquals(List.of("东京", "纽约", "洛杉矶", "悉尼"), cities(again));
        assertEquals("东京", text(again.getWindow().getDecorView(), R.id.tv_ref_city));
        // The first three removals succeed; removing 东京, the last city, is refused with a toast.
        for (String city : List.of("纽约", "洛杉矶", "悉尼", "东京")) {
            row(again, city).findViewById(R.id.btn_remove).performClick();
        }
        assertEquals(List.of("东京"), cities(again));
        assertEquals("至少保留一个城市", ShadowToast.getTextOfLatestToast());
    }
}
