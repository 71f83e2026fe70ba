/*
 * Shows the home tool grid: a three-column RecyclerView filled from FunctionManager's grouped
 * functions. Category headers span the full width and each tool takes one column. Tapping a tool
 * opens it through FunctionManager, while a long press toggles it as a favorite and reports the
 * result in a toast. Two text links open the search and favorites screens. The inflated root is
 * cached in fragmentView, so initView runs only once per fragment instance; a banner is added only
 * when ads are enabled.
 */
package com.taotao.tools.home.fragment;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taotao.ads.common.api.AdApi;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;
import com.taotao.tools.home.ToolFavoritesActivity;
import com.taotao.tools.home.ToolSearchActivity;
import com.taotao.tools.home.adapter.ToolGroupedAdapter;
import com.taotao.tools.home.manager.Function;
import com.taotao.tools.home.manager.FunctionManager;
import com.taotao.tools.home.manager.ToolFavoriteStore;
import com.taotao.utils.ViewUtil;
import com.taotao.utils.http.AppManager;

public class FirstScreenFragment extends BaseFragment {

    private ToolGroupedAdapter adapter;
    private RecyclerView rvTools;
    private View fragmentView;
    private TextView tvOpenSearch;
    private TextView tvOpenFavorites;
    private FrameLayout fl_ad_layout;
    private FunctionManager functionManager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reusing the cached root keeps the adapter, decoration and listeners from the first call
        // instead of building them again.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_first_screen, container, false);
            initView();
        }
        return fragmentView;
    }

    private void initView() {
        functionManager = FunctionManager.getMgr(getActivity());
        tvOpenSearch = fragmentView.findViewById(R.id.tv_open_search);
        tvOpenFavorites = fragmentView.findViewById(R.id.tv_open_favorites);
        rvTools = fragmentView.findViewById(R.id.rv_tools);
        adapter = new ToolGroupedAdapter();

        // SPAN is the column count; this layout manager and GridSpacingDecoration must agree on it
        // for the column math to line up.
        final GridLayoutManager glm = new GridLayoutManager(getActivity(), SPAN);
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers take the full row, so each category's tools start at column 0;
                // GridSpacingDecoration relies on this when it counts columns.
                return adapter.isHeader(position) ? SPAN : 1;
            }
        });

        rvTools.setLayoutManager(glm);
        rvTools.setAdapter(adapter);

        int spacingPx = getResources().getDimensionPixelSize(R.dimen.tool_grid_spacing);
        rvTools.addItemDecoration(new GridSpacingDecoration(SPAN, spacingPx));

        adapter.setOnToolClickListener(new ToolGroupedAdapter.OnToolClickListener() {
            @Override
            public void onToolClick(Function function) {
                functionManager.open(getActivity(), function);
            }
        });
        adapter.setOnToolLongClickListener(new ToolGroupedAdapter.OnToolLongClickListener() {
            @Override
            public boolean onToolLongClick(Function function) {
                // toggle returns true when the tool was added, which picks the toast text.
                boolean added = ToolFavoriteStore.toggle(getActivity(), function);
                Toast.makeText(getActivity(),
                        added ? R.string.tool_favorite_added : R.string.tool_favorite_removed,
                        Toast.LENGTH_SHORT).show();
                // Returning true consumes the long press, so the tap handler that opens the tool
                // does not also fire.
                return true;
            }
        });

        tvOpenSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ToolSearchActivity.class));
            }
        });

        tvOpenFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ToolFavoritesActivity.class));
            }
        });

        if (AppManager.getInstance().isAdOpen(getContext())) {
            fl_ad_layout = fragmentView.findViewById(R.id.fl_ad_layout);
            int screenWidth = ViewUtil.getScreenWidth(getContext());
            AdApi adApi = new AdApi();
            // The banner is as wide as the screen and 75/300 of that in height, with both
            // converted to dp; for example, a 1080px-wide screen gives a 270px-tall banner before
            // conversion.
            adApi.initBannerAd(getActivity(),
                    fl_ad_layout,
                    AdEnv.BANNER_2,
                    "YOUR_BANNER_AD_ID",
                    ViewUtil.px2dip(getContext(), screenWidth),
                    ViewUtil.px2dip(getContext(), screenWidth * 75f / 300f));
        }

        // Data is supplied last, after the layout manager, decoration and listeners are attached.
        adapter.setGrouped(functionManager.getGroupedFunctions());
    }

    private static final int SPAN = 3;

    /** 网格间距：工具项按列均分左右边距，分隔行不加间距。 */
    private static class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spanCount;
        private final int spacingPx;

        GridSpacingDecoration(int spanCount, int spacingPx) {
            this.spanCount = spanCount;
            this.spacingPx = spacingPx;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                                   @NonNull RecyclerView.State state) {
            RecyclerView.Adapter<?> adapter = parent.getAdapter();
            // Only ToolGroupedAdapter can report header rows, so any other adapter gets no
            // offsets.
            if (!(adapter instanceof ToolGroupedAdapter)) {
                return;
            }
            int position = parent.getChildAdapterPosition(view);
            // A view being removed has no adapter position, so its offsets are left as they are.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            ToolGroupedAdapter grouped = (ToolGroupedAdapter) adapter;
            if (grouped.isHeader(position)) {
                outRect.set(0, 0, 0, 0);
                return;
            }
            // Counts the tool rows back to the nearest header, because headers break global column
            // alignment. For rows [H, t, t, t, t], position 4 has three tools before it, giving
            // col 3 % 3 = 0.
            int columnInRow = 0;
            for (int p = position - 1; p >= 0; p--) {
                if (grouped.isHeader(p)) {
                    break;
                }
                columnInRow++;
            }
            int col = columnInRow % spanCount;
            // 左右边距按列均分，使各列可用宽度一致
            outRect.left = spacingPx * col / spanCount;
            // With spacing 12 and 3 columns, the left/right offsets are 0/8, 4/4 and 8/0, so every
            // column loses 8px in total.
            outRect.right = spacingPx - spacingPx * (col + 1) / spanCount;
            // Half spacing above and below means two stacked rows together leave a full spacing
            // between them.
            outRect.top = spacingPx / 2;
            outRect.bottom = spacingPx / 2;
        }
    }
}
