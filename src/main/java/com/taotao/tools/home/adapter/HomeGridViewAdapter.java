/*
 * Supplies a list of Icon entries to a GridView. Each cell is inflated from item_gridview and
 * reused through a ViewHolder kept in the cell's tag. setData swaps the list and asks the grid to
 * redraw, and a null list shows as an empty grid.
 */
package com.taotao.tools.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taotao.calculator.R;
import com.taotao.tools.home.viewmodel.entity.Icon;

import java.util.List;

public class HomeGridViewAdapter extends BaseAdapter {

    /**
     * Not final, because setData replaces it; the constructor may also leave it null.
     */
    private List<Icon> mList;
    private final Context mContext;

    /**
     * 更新数据.
     *
     * @param list
     */
    public void setData(List<Icon> list) {
        this.mList = list;
        notifyDataSetChanged();
    }

    public HomeGridViewAdapter(Context context, List<Icon> list) {
        this.mContext = context;
        this.mList = list;
    }

    @Override
    public int getCount() {
        // A null list counts as zero cells, so the grid renders empty until a list arrives.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList == null ? null : mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell gets a holder stored in its tag; a recycled convertView already carries one,
        // so findViewById runs only once per cell.
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_gridview, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Icon icon = mList.get(position);
        // An empty title or an icon of -1 shows nothing, as in a newly inflated cell, so a
        // recycled cell keeps none of the previous item's text or image.
        holder.title.setText(icon.getTitle());
        if (icon.getIcon() != -1) holder.icon.setImageResource(icon.getIcon());
        else holder.icon.setImageDrawable(null);
        return convertView;
    }

    static class ViewHolder {
        final ImageView icon;
        final TextView title;

        ViewHolder(View view) {
            // Both views are looked up by the icon and title ids from androidx.media.R, so the
            // inflated layout must use those ids.
            icon = view.findViewById(androidx.media.R.id.icon);
            title = view.findViewById(androidx.media.R.id.title);
        }
    }

}
