/*
 * Shows the stored BMI history. onCreate sets up the toolbar, loads every BMIRecord from the
 * LitePal database into bmiList in reversed order, and binds that list to the ListView through
 * BMIAdapter. An empty-state text is shown when there are no records. The line chart only has its
 * X axis placed at the bottom.
 */
package com.taotao.tools.bmi.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.taotao.base.BaseActivity;
import com.taotao.base.ToolBarBuilder;
import com.taotao.calculator.R;
import com.taotao.tools.bmi.BMIAdapter;
import com.taotao.tools.bmi.db.BMIRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.litepal.crud.DataSupport;

public class ViewActivity extends BaseActivity {
    /**
     * initLocal replaces this list before the adapter is built, so the initial empty list is never
     * shown.
     */
    private List<BMIRecord> bmiList = new ArrayList<>();
    private LineChart chart;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bmi_view);
        
        // 使用统一的工具栏标题工具
        if (findViewById(R.id.toolBar) != null) {
            new ToolBarBuilder()
                    .setToolbar(findViewById(R.id.toolBar))
                    .setTitle("BMI 历史")
                    .setTitleTextColor("#FFFFFF")
                    .hideBackIcon(false)
                    .build(this);
        }
        
        chart = findViewById(R.id.chart_view);
        ListView listView = findViewById(R.id.list_view);
        // This id comes from the ads module's R class, not the app's; the null check below skips
        // empty-state handling if the layout lacks the view.
        emptyView = findViewById(com.taotao.ads.R.id.tv_empty);
        // Must run before the adapter is built, because initLocal swaps in a new list object and
        // the adapter keeps whichever list it is given.
        initLocal();

        BMIAdapter adapter = new BMIAdapter(ViewActivity.this, R.layout.bmi_item, bmiList);
        listView.setAdapter(adapter);
        if (emptyView != null) {
            // Visibility is set directly for the first draw, and the view is also registered as
            // the ListView's empty view.
            emptyView.setVisibility(bmiList.isEmpty() ? View.VISIBLE : View.GONE);
            listView.setEmptyView(emptyView);
        }
        if (chart != null) {
            XAxis xAxis = chart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        }
    }

    private void initLocal() {
        List<BMIRecord> local = DataSupport.findAll(BMIRecord.class);
        // Ensures the adapter always receives a list rather than null.
        if (local == null) {
            local = new ArrayList<>();
        }
        this.bmiList = local;
        // Reverses in place, so records appear in the opposite order to the one findAll returns.
        Collections.reverse(this.bmiList);
    }
}
