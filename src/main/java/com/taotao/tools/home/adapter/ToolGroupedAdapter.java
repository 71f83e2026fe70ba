/*
 * Flattens tool categories into one row list for a RecyclerView. Each non-empty category adds a
 * header row followed by one tool row per Function, in the map's iteration order. A row's type
 * decides which holder and layout onCreateViewHolder builds. onBindViewHolder fills headers with
 * title and padding, and fills tools with name, icon and category background plus click forwarding
 * to the listeners the caller set. isHeader lets layout code such as span lookups and item
 * decorations tell rows apart.
 */
package com.taotao.tools.home.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taotao.calculator.R;
import com.taotao.tools.home.manager.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 首页工具列表：分类标题作为分隔行，其后为该分类下的工具。
 */
public class ToolGroupedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These values are stored in Row.type and returned by getItemViewType, so they must stay
     * distinct.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_TOOL = 1;

    /**
     * Rebuilt from scratch on every setGrouped or setFlat call, followed by a full
     * notifyDataSetChanged.
     */
    private final List<Row> rows = new ArrayList<>();
    private OnToolClickListener listener;
    private OnToolLongClickListener longClickListener;

    public interface OnToolClickListener {
        void onToolClick(Function function);
    }

    public interface OnToolLongClickListener {
        boolean onToolLongClick(Function function);
    }

    public void setOnToolClickListener(OnToolClickListener listener) {
        this.listener = listener;
    }

    public void setOnToolLongClickListener(OnToolLongClickListener listener) {
        this.longClickListener = listener;
    }

    /**
     * A category whose list is null or empty adds no header either; for example {A:[f1,f2], B:[]}
     * yields rows [header A, f1, f2].
     */
    public void setGrouped(Map<String, List<Function>> grouped) {
        rows.clear();
        if (grouped != null) {
            for (Map.Entry<String, List<Function>> e : grouped.entrySet()) {
                if (e.getValue() == null || e.getValue().isEmpty()) {
                    continue;
                }
                rows.add(new Row(e.getKey()));
                for (Function f : e.getValue()) {
                    rows.add(new Row(f));
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Adds only tool rows, so isHeader is false at every position and each row takes one grid
     * column.
     */
    public void setFlat(List<Function> list, boolean addTitle) {
        rows.clear();
        if (list != null) {
            for (Function f : list) {
                rows.add(new Row(f));
            }
        }
        notifyDataSetChanged();
    }

    public boolean isHeader(int position) {
        // Out-of-range positions return false instead of throwing, so callers can probe any index.
        return position >= 0 && position < rows.size() && rows.get(position).type == TYPE_HEADER;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).type;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            View v = inflater.inflate(R.layout.item_tool_section_header, parent, false);
            return new HeaderHolder(v);
        }
        View v = inflater.inflate(R.layout.item_gridview, parent, false);
        return new ToolHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Row row = rows.get(position);
        if (holder instanceof HeaderHolder) {
            HeaderHolder h = (HeaderHolder) holder;
            h.title.setText(row.header);
            // The first header sits flush with the top of the list; every later header gets 8dp
            // above it, and all headers get 8dp below.
            int topPad = position == 0 ? 0 : dp(holder.itemView, 8);
            h.title.setPadding(0, topPad, 0, dp(holder.itemView, 8));
        } else if (holder instanceof ToolHolder) {
            ToolHolder h = (ToolHolder) holder;
            Function f = row.function;
            h.title.setText(f.getName());
            h.icon.setImageResource(f.getIcon());
            h.iconBg.setBackgroundResource(iconBgForCategory(f.getCategory()));
            // The click handler is set again on each bind, so a recycled holder forwards the
            // function of its current row. It reads the listener field at click time, so a
            // listener set after binding still takes effect.
            h.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onToolClick(f);
                }
            });
            // Without a listener this returns false, leaving the long press unconsumed.
            h.itemView.setOnLongClickListener(v -> longClickListener != null && longClickListener.onToolLongClick(f));
        }
    }

    /**
     * Holds either a header title or a Function, and leaves the other field null according to its
     * type.
     */
    private static final class Row {
        final int type;
        final String header;
        final Function function;

        Row(String header) {
            this.type = TYPE_HEADER;
            this.header = header;
            this.function = null;
        }

        Row(Function function) {
            this.type = TYPE_TOOL;
            this.header = null;
            this.function = function;
        }
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        final TextView title;

        HeaderHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_section_title);
        }
    }

    static class ToolHolder extends RecyclerView.ViewHolder {
        final FrameLayout iconBg;
        final ImageView icon;
        final TextView title;

        ToolHolder(@NonNull View itemView) {
            super(itemView);
            iconBg = itemView.findViewById(R.id.fl_icon_bg);
            icon = itemView.findViewById(androidx.media.R.id.icon);
            title = itemView.findViewById(androidx.media.R.id.title);
        }
    }

    /**
     * Compares the literal first, so a null category falls through to the default circle
     * background, as any unlisted name does.
     */
    private static int iconBgForCategory(String category) {
        if ("计算换算".equals(category)) {
            return R.drawable.bg_tool_icon_calc;
        }
        if ("生活健康".equals(category)) {
            return R.drawable.bg_tool_icon_life;
        }
        if ("效率工具".equals(category)) {
            return R.drawable.bg_tool_icon_efficiency;
        }
        if ("趣味休闲".equals(category)) {
            return R.drawable.bg_tool_icon_fun;
        }
        if ("图片GIF".equals(category)) {
            return R.drawable.bg_tool_icon_image;
        }
        if ("设备网络".equals(category)) {
            return R.drawable.bg_tool_icon_device;
        }
        return R.drawable.bg_tool_icon_circle;
    }

    private static int dp(View v, int dp) {
        // Converts dp to pixels and rounds to the nearest pixel; for example, 8dp at density 2.75
        // gives 22px.
        return Math.round(dp * v.getResources().getDisplayMetrics().density);
    }
}
