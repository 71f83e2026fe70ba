/*
 * Robolectric tests that drive MainActivity to its tools tab and check the tool list, its
 * favourites and the screens it opens. The two static helpers read a RecyclerView as the texts of
 * its rows and find the row with a given text, and ToolSearchActivityTest reuses them. One test
 * checks that the group headers come in the order FunctionManager gives them and that tapping a
 * tool starts its activity. The other adds a favourite with a long press, opens the favourites
 * screen, and removes it there with another long press.
 */
package com.taotao.tools.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taotao.calculator.R;
import com.taotao.tools.coinflip.CoinFlipActivity;
import com.taotao.tools.home.manager.FunctionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The tools tab, its favourites and its search, as a user reaches them from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ToolListTest {

    /** The texts of a tool list's rows: headers and tool names, in order. */
    static List<String> rowTexts(RecyclerView rv) {
        // An exact 1080 × 100000 measure and layout make the list bind every row as a child at
        // once, so getChildCount covers the whole list; with a screen-sized height, rows further
        // down would never become children and would be missing from the result.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 100000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            // Header rows are bare TextViews, while tool rows hold their name in a child with id
            // title; a row of neither kind gives a null title and a NullPointerException on the
            // next line.
            TextView title = child instanceof TextView ? (TextView) child : child.findViewById(R.id.title);
            out.add(title.getText().toString());
        }
        return out;
    }

    static View row(RecyclerView rv, String text) {
        List<String> texts = rowTexts(rv);
        // Texts were collected in child order, so the index found here is also the child's index;
        // with duplicate texts the first row wins.
        int index = texts.indexOf(text);
        assertTrue(text + " not in " + texts, index >= 0);
        return rv.getChildAt(index);
    }

    private static MainActivity startOnTools() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() only shows the activity; the tools tab is reached by clicking its
        // bottom-navigation item, as a user would.
        activity.findViewById(R.id.bottom_nav).findViewById(R.id.nav_tools).performClick();
        return activity;
    }

    @Test
    public void toolsStandUnderTheirGroupsAndTapOpensOne() {
        MainActivity activity = startOnTools();
        RecyclerView rv = activity.findViewById(R.id.rv_tools);
        List<String> texts = rowTexts(rv);
        // The key order of the grouped map is the expected header order, so a header that is
        // missing (index -1) or out of place fails the next check against the previous position.
        List<String> groups = new ArrayList<>(FunctionManager.getMgr(activity).getGroupedFunctions().keySet());
        int last = -1;
        for (String group : groups) {
            int at = texts.indexOf(group);
            assertTrue(group + " out of order in " + texts, at > last);
            last = at;
        }
        // The coin-flip tool must sit below the CAT_FUN header, which shows it is listed under
        // that group.
        assertTrue(texts.indexOf("抛硬币") > texts.indexOf(FunctionManager.CAT_FUN));

        row(rv, "抛硬币").performClick();
        // Robolectric only records the started intent, so the test reads it back and builds
        // CoinFlipActivity from it to prove the target screen can start.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(CoinFlipActivity.class.getName(), opened.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(CoinFlipActivity.class, opened).setup().get());
    }

    @Test
    public void longPressAddsAFavouriteThatFavouritesCanRemove() {
        MainActivity activity = startOnTools();
        RecyclerView rv = activity.findViewById(R.id.rv_tools);
        row(rv, "抛硬币").performLongClick();
        assertEquals("已加入收藏", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.tv_open_favorites).performClick();
        // As above, the favourites screen is built by hand from the recorded intent, so it reads
        // the favourite that the long press stored.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ToolFavoritesActivity favorites = Robolectric.buildActivity(ToolFavoritesActivity.class, intent).setup().get();
        RecyclerView list = favorites.findViewById(R.id.rv_favorites);
        assertEquals(List.of("抛硬币"), rowTexts(list));
        assertEquals(View.GONE, favorites.findViewById(R.id.tv_empty).getVisibility());

        // A long press on the favourites screen removes the entry, after which the list is empty
        // and the tv_empty message becomes visible.
        row(list, "抛硬币").performLongClick();
        assertEquals(List.of(), rowTexts(list));
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.tv_empty).getVisibility());
    }
}
