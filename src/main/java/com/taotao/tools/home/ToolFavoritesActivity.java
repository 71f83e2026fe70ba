/*
 * Lists the favourite tools in a three-column grid: a tap opens the tool, and a long press removes
 * it from favourites and rebuilds the list. refresh reloads the favourites from FunctionManager
 * each time and shows the empty label when there are none.
 */
package com.taotao.tools.home;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.home.adapter.ToolGroupedAdapter;
import com.taotao.tools.home.manager.Function;
import com.taotao.tools.home.manager.FunctionManager;
import com.taotao.tools.home.manager.ToolFavoriteStore;

import java.util.List;

/** 我的收藏：点击打开，长按取消收藏。 */
public class ToolFavoritesActivity extends BaseActivity {

    private final ToolGroupedAdapter adapter = new ToolGroupedAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_favorites);
        showToolbar(getString(R.string.tool_favorites));
        RecyclerView rv = findViewById(R.id.rv_favorites);
        rv.setLayoutManager(new GridLayoutManager(this, 3));
        rv.setAdapter(adapter);
        adapter.setOnToolClickListener(function -> FunctionManager.getMgr(this).open(this, function));
        // The list is reloaded right after removal, so the removed tile disappears at once.
        adapter.setOnToolLongClickListener(function -> {
            ToolFavoriteStore.remove(this, function);
            Toast.makeText(this, R.string.tool_favorite_removed, Toast.LENGTH_SHORT).show();
            refresh();
            return true;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so favourites changed on another screen show up on return.
        refresh();
    }

    private void refresh() {
        List<Function> favorites = FunctionManager.getMgr(this).getFavoriteFunctions(this);
        adapter.setFlat(favorites, false);
        findViewById(R.id.tv_empty).setVisibility(favorites.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
