/*
 * Tests the main screen's tabs. A tap on the bottom bar moves the pager and a pager change selects
 * the bar item. A second test picks the launch tab in the settings dialog, starts a new main
 * screen that opens on it, and then checks how the back key steps back to that tab before the
 * double press needed to leave.
 */
package com.taotao.tools.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.taotao.calculator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's three tabs, the launch-tab setting and the back key. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Builds a new main screen through its full start-up, so each call reads the stored settings
     * again.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void tapAndSwipeKeepPagerAndBottomBarInStep() {
        MainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.fragment_tabmain_viewPager);
        BottomNavigationView nav = activity.findViewById(R.id.bottom_nav);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.id.nav_calc, nav.getSelectedItemId());

        // A tap on the tools item should move the pager to page 1.
        nav.findViewById(R.id.nav_tools).performClick();
        assertEquals(1, pager.getCurrentItem());

        // The reverse direction: a pager change to page 2 should select the mine item.
        pager.setCurrentItem(2);
        assertEquals(R.id.nav_mine, nav.getSelectedItemId());
    }

    @Test
    public void launchTabChosenInSettingsOpensNextStartAndBackReturnsThere() {
        MainActivity activity = start();
        activity.findViewById(R.id.rl_launch_tab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Position 1 of the dialog list is the tools tab.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // Runs the work queued by the click, so the shown value is updated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("工具", ((TextView) activity.findViewById(R.id.tv_launch_tab_value)).getText().toString());

        // A new instance reads the launch tab that the first one stored.
        MainActivity next = start();
        ViewPager pager = next.findViewById(R.id.fragment_tabmain_viewPager);
        BottomNavigationView nav = next.findViewById(R.id.bottom_nav);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.id.nav_tools, nav.getSelectedItemId());

        // Away from the launch tab, back returns to it; there, it takes two presses to leave.
        pager.setCurrentItem(2);
        // From page 2, back returns to the launch tab, page 1, and the activity keeps running.
        next.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        assertFalse(next.isFinishing());
        next.onBackPressed();
        // On the launch tab, the first press only warns with a toast.
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(next.isFinishing());
        next.onBackPressed();
        // The second press on the launch tab finishes the activity.
        assertTrue(next.isFinishing());
    }
}
