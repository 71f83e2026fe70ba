/*
 * Searches the tools by the typed text and shows matches in a three-column grid, with recent
 * queries listed while the box is empty. Every text change reruns FunctionManager.search and
 * rebuilds the history list. A query is stored when a result is opened or the keyboard action is
 * pressed. Tapping a recent query puts it in the box, which triggers the same search.
 */
package com.taotao.tools.home;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.home.adapter.ToolGroupedAdapter;
import com.taotao.tools.home.manager.FunctionManager;
import com.taotao.tools.home.manager.ToolSearchHistoryStore;

/** 工具搜索：按名称查找，点击打开；最近搜索可点击再搜，可清空。 */
public class ToolSearchActivity extends BaseActivity {

    private EditText etSearch;
    private LinearLayout llHistory;
    private LinearLayout llHistoryItems;
    private final ToolGroupedAdapter adapter = new ToolGroupedAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_search);
        showToolbar(getString(R.string.tool_search_hint));
        etSearch = findViewById(R.id.et_search);
        llHistory = findViewById(R.id.ll_history);
        llHistoryItems = findViewById(R.id.ll_history_items);

        RecyclerView rvResults = findViewById(R.id.rv_results);
        rvResults.setLayoutManager(new GridLayoutManager(this, 3));
        rvResults.setAdapter(adapter);
        FunctionManager manager = FunctionManager.getMgr(this);
        // Opening a result is what makes its query worth remembering.
        adapter.setOnToolClickListener(function -> {
            ToolSearchHistoryStore.add(this, etSearch.getText().toString());
            manager.open(this, function);
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including setText from a history tap, so results always
                // match the box; the history is rebuilt too because it hides once the box has
                // text.
                adapter.setFlat(manager.search(s.toString()), false);
                refreshHistory();
            }
        });
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            ToolSearchHistoryStore.add(this, etSearch.getText().toString());
            refreshHistory();
            // Returning false leaves the keyboard action to its default handling after the query
            // is stored.
            return false;
        });
        findViewById(R.id.tv_clear_history).setOnClickListener(v -> {
            ToolSearchHistoryStore.clear(this);
            refreshHistory();
        });
        // Built once at start, while the box is empty, so recent queries show before anything is
        // typed.
        refreshHistory();
    }

    /** Recent queries show only while the box is empty and there are some. */
    private void refreshHistory() {
        llHistoryItems.removeAllViews();
        for (String query : ToolSearchHistoryStore.load(this)) {
            TextView item = new TextView(this);
            item.setText(query);
            item.setPadding(0, 16, 0, 16);
            item.setOnClickListener(v -> {
                etSearch.setText(query);
                // Puts the cursor at the end of the restored query.
                etSearch.setSelection(query.length());
            });
            llHistoryItems.addView(item);
        }
        // With two saved queries and text in the box the panel hides; clearing the box shows both
        // again.
        boolean show = etSearch.length() == 0 && llHistoryItems.getChildCount() > 0;
        llHistory.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
