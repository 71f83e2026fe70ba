/*
 * Shows the rate history as an expandable list. There is one group per business-rate entry, titled
 * by its identifier, and each group has a single child row showing that entry's business rate and
 * the accumulation rate at the same index as percentages. The data comes straight from the
 * RateHistoryManager lists, whose reversed order puts the asset's last entry first. The first
 * group is expanded on open.
 */
package com.taotao.tools.houseloans.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.houseloans.bean.RateBean;
import com.taotao.tools.houseloans.model.RateHistoryManager;
import com.taotao.tools.salarycalculator.utils.LogUtil;

import java.util.List;

public class RateHistoryActivity extends BaseActivity {

    private ExpandableListView mELVHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_history);
        showToolbar("利率表", false);
        initViews();
    }

    private void initViews() {
        mELVHistory = findViewById(R.id.elv_rate);
        // Both lists are the manager's own instances; the first getManager call in the process
        // parses the asset here on the main thread.
        mELVHistory.setAdapter(new RateHistoryAdapter(this, RateHistoryManager.getManager(this).getBusiness(), RateHistoryManager.getManager(this).getAccumulation()));
        // ExpandableListView.getCount counts the visible group and child rows, so a value of at
        // least 1 means group 0 exists.
        if (mELVHistory.getCount() >= 1) {
            mELVHistory.expandGroup(0);
        }
    }

    /**
     * The business list alone sets the group count; accumulation entries are matched to groups
     * only by position.
     */
    private static class RateHistoryAdapter extends BaseExpandableListAdapter {

        private Context context;
        private List<RateBean> business;
        private List<RateBean> accumulation;

        public RateHistoryAdapter(Context context, List<RateBean> business, List<RateBean> accumulation) {
            this.context = context;
            this.business = business;
            this.accumulation = accumulation;
        }

        @Override
        public int getGroupCount() {
            LogUtil.e("business size = " + (business == null ? 0 : business.size()));
            // A null business list yields zero groups.
            return business == null ? 0 : business.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Every group has exactly one child, the rate row.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return business.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The child object is the same business RateBean as its group.
            return business.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group and child ids are plain positions; with hasStableIds true, the list relies on
            // an id naming the same item, which holds while the lists are unchanged.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            // Reuses convertView and its tagged GroupViewHolder to skip inflation and view
            // lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.group_item, parent, false);
                holder = new GroupViewHolder();
                holder.tvTitle = convertView.findViewById(R.id.label_expand_group);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            LogUtil.e("identifier = " + business.get(groupPosition).getIdentifier());
            holder.tvTitle.setText(business.get(groupPosition).getIdentifier());
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            LogUtil.e("getChildView");
            ChildViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.child_item, parent, false);
                holder = new ChildViewHolder();
                holder.tvBusinessRate = convertView.findViewById(R.id.business_rate);
                holder.tvAccumulationRate = convertView.findViewById(R.id.accumulation_rate);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }

            // Rates are stored as fractions, so 0.049 shows as 4.90, formatted with the device's
            // default locale.
            holder.tvBusinessRate.setText(String.format("%.2f", business.get(groupPosition).getRate() * 100f));
            // Accumulation is paired by index with business; when it is null or shorter, the row
            // shows -- instead.
            if (accumulation == null || groupPosition >= accumulation.size()) {
                holder.tvAccumulationRate.setText("--");
            } else {
                holder.tvAccumulationRate.setText(String.format("%.2f", accumulation.get(groupPosition).getRate()*100f));
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Cached views of one group row, stored as the row view's tag.
     */
    private static class GroupViewHolder {
        TextView tvTitle;
    }

    /**
     * Cached views of one child row, holding the two rate texts.
     */
    private static class ChildViewHolder {
        TextView tvBusinessRate;
        TextView tvAccumulationRate;
    }
}
