/*
 * Robolectric test of the search screen opened from the main screen's search box. Typing filters
 * the results as the text changes, and an empty query shows no rows. Only a query submitted with
 * the keyboard's search action goes into the recent list. Tapping a recent entry fills the box
 * again and reruns the search; tapping a result starts that tool, and the clear button empties the
 * recent list.
 */
package com.taotao.tools.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.taotao.calculator.R;
import com.taotao.tools.coinflip.CoinFlipActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Tool search, opened from the tools tab's search box. */
@RunWith(RobolectricTestRunner.class)
public class ToolSearchActivityTest {

    @Test
    public void searchMatchesNamesIgnoringCaseAndRemembersQueries() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_open_search).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The search screen is built from the intent that the main screen recorded, since
        // Robolectric does not start it.
        ToolSearchActivity activity = Robolectric.buildActivity(ToolSearchActivity.class, intent).setup().get();
        EditText box = activity.findViewById(R.id.et_search);
        RecyclerView results = activity.findViewById(R.id.rv_results);

        box.setText("硬币");
        assertEquals(List.of("抛硬币"), ToolListTest.rowTexts(results));
        // Lower-case aa finds 小费AA, so the match ignores case.
        box.setText("aa");
        assertEquals(List.of("小费AA"), ToolListTest.rowTexts(results));
        box.setText("");
        assertEquals(List.of(), ToolListTest.rowTexts(results));

        box.setText("硬");
        // The editor's search action is what records the query; the earlier queries were typed
        // only.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        box.setText("");
        LinearLayout recent = activity.findViewById(R.id.ll_history_items);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_history).getVisibility());
        // One entry, for 硬 alone: 硬币 and aa were typed but never submitted, so they were not
        // remembered.
        assertEquals(1, recent.getChildCount());
        // Clicking the recent entry writes 硬 back into the box, and the results follow from that
        // change.
        recent.getChildAt(0).performClick();
        assertEquals("硬", box.getText().toString());
        assertEquals(List.of("抛硬币"), ToolListTest.rowTexts(results));

        ToolListTest.row(results, "抛硬币").performClick();
        assertEquals(CoinFlipActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.tv_clear_history).performClick();
        assertEquals(0, recent.getChildCount());
    }
}
