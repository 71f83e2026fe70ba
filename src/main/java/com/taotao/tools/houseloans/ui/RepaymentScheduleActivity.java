/*
 * Builds a month-by-month repayment table for up to two loan parts that share one repayment
 * method. start packs the terms into Intent extras. onCreate rebuilds one HouseLoan per part and
 * walks months 1 to the longer term. For each month it adds both parts' repayment, principal and
 * remaining principal, treating a missing part or a month past its term as 0. The rows feed a
 * ListView adapter, and running sums feed the summary text above it.
 */
package com.taotao.tools.houseloans.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.houseloans.bean.EquivalentPrincipalInterestLoan;
import com.taotao.tools.houseloans.bean.EquivalentPrincipalLoan;
import com.taotao.tools.houseloans.bean.HouseLoan;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 还款计划明细（本息/本金）。复用 {@link HouseLoan} 计算，按期列出每期还款。
 */
public class RepaymentScheduleActivity extends BaseActivity {

    private static final String EXTRA_EPI = "epi";
    private static final String EXTRA_LOAN = "loan";
    private static final String EXTRA_MONTHS = "months";
    private static final String EXTRA_RATE = "rate";
    private static final String EXTRA_LOAN2 = "loan2";
    private static final String EXTRA_MONTHS2 = "months2";
    private static final String EXTRA_RATE2 = "rate2";
    private static final String EXTRA_HAS2 = "has2";

    /**
     * Single-part entry: passes zero terms and has2 false, so onCreate builds no second part.
     */
    public static void start(Context context, boolean epi, float loan, int months, float rate) {
        start(context, epi, loan, months, rate, 0f, 0, 0f, false);
    }

    /**
     * Each value travels as its own extra; months are month counts, and rates go unchanged to the
     * loan classes, which treat them as monthly rates.
     */
    public static void start(Context context, boolean epi,
                             float loan, int months, float rate,
                             float loan2, int months2, float rate2, boolean has2) {
        Intent intent = new Intent(context, RepaymentScheduleActivity.class);
        intent.putExtra(EXTRA_EPI, epi);
        intent.putExtra(EXTRA_LOAN, loan);
        intent.putExtra(EXTRA_MONTHS, months);
        intent.putExtra(EXTRA_RATE, rate);
        intent.putExtra(EXTRA_LOAN2, loan2);
        intent.putExtra(EXTRA_MONTHS2, months2);
        intent.putExtra(EXTRA_RATE2, rate2);
        intent.putExtra(EXTRA_HAS2, has2);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repayment_schedule);

        // Missing extras fall back to equal-instalment, zero amounts and no second part.
        boolean epi = getIntent().getBooleanExtra(EXTRA_EPI, true);
        // The title picks its label by repayment method.
        showToolbar(epi ? "等额本息明细" : "等额本金明细");

        float loan = getIntent().getFloatExtra(EXTRA_LOAN, 0f);
        int months = getIntent().getIntExtra(EXTRA_MONTHS, 0);
        float rate = getIntent().getFloatExtra(EXTRA_RATE, 0f);
        boolean hasPart2 = getIntent().getBooleanExtra(EXTRA_HAS2, false);
        float loan2 = getIntent().getFloatExtra(EXTRA_LOAN2, 0f);
        int months2 = getIntent().getIntExtra(EXTRA_MONTHS2, 0);
        float rate2 = getIntent().getFloatExtra(EXTRA_RATE2, 0f);

        // A date is needed only because isEnable rejects a null firstRepayDay; neither loan class
        // reads it when computing months.
        Date firstDay = new Date();
        HouseLoan part1 = create(epi, loan, months, rate, firstDay);
        // part2 stays null without a second part; part and remain turn null into 0.
        HouseLoan part2 = hasPart2 ? create(epi, loan2, months2, rate2, firstDay) : null;

        // Example: terms of 360 and 240 months give 360 rows, and in months 241 to 360 only part1
        // contributes.
        int totalMonths = Math.max(months, hasPart2 ? months2 : 0);
        List<Row> rows = new ArrayList<>();
        double totalRepay = 0;
        double totalInterest = 0;

        for (int i = 1; i <= totalMonths; i++) {
            float repay1 = part(part1, months, i, true);
            float repay2 = part(part2, months2, i, true);
            float principal1 = part(part1, months, i, false);
            float principal2 = part(part2, months2, i, false);

            float repay = repay1 + repay2;
            float principal = principal1 + principal2;
            // Interest is the combined repayment minus the combined principal, which matches how
            // both loan classes compute getMonthInterest.
            float interest = repay - principal;
            // The remaining principal is summed after month i has been paid.
            float remain = remain(part1, months, i) + remain(part2, months2, i);

            // The sums accumulate in double to limit rounding across hundreds of float rows.
            totalRepay += repay;
            totalInterest += interest;
            rows.add(new Row(i, repay, principal, interest, remain));
        }

        TextView summary = findViewById(R.id.tv_schedule_summary);
        // Locale.CHINA fixes the number format regardless of device settings.
        summary.setText(String.format(Locale.CHINA,
                "共 %d 期\n累计还款 ¥%.2f\n累计利息 ¥%.2f",
                totalMonths, totalRepay, totalInterest));
        summary.setTextColor(getResources().getColor(R.color.text_primary));
        summary.setTextSize(15f);
        summary.setLineSpacing(6f, 1f);

        ((ListView) findViewById(R.id.lv_schedule)).setAdapter(new RowAdapter(this, rows));
    }

    /**
     * The fixed non-empty name and description satisfy isEnable, so the totals are computed
     * whenever loan, months and rate are all positive.
     */
    private static HouseLoan create(boolean epi, float loan, int months, float rate, Date firstDay) {
        if (epi) {
            return new EquivalentPrincipalInterestLoan("等额本息", 0, "明细", loan, months, rate, firstDay);
        }
        return new EquivalentPrincipalLoan("等额本金", 0, "明细", loan, months, rate, firstDay);
    }

    /** 第 month 期的还款额（repay 为 true）或本金（false），超出期数或无贷款时为 0 */
    private static float part(HouseLoan loan, int months, int month, boolean repay) {
        if (loan == null || month > months) {
            return 0f;
        }
        return repay ? loan.getMonthRepay(month) : loan.getMonthPrincipal(month);
    }

    /**
     * Same guards as part: no loan, or a month past its term, adds 0.
     */
    private static float remain(HouseLoan loan, int months, int month) {
        if (loan == null || month > months) {
            return 0f;
        }
        return loan.getRemainPrincipal(month);
    }

    /**
     * Immutable figures for one displayed month; remain is the balance left after that month.
     */
    private static final class Row {
        final int month;
        final float repay;
        final float principal;
        final float interest;
        final float remain;

        Row(int month, float repay, float principal, float interest, float remain) {
            this.month = month;
            this.repay = repay;
            this.principal = principal;
            this.interest = interest;
            this.remain = remain;
        }
    }

    /**
     * Plain list adapter over the precomputed rows, with each item id equal to its position.
     */
    private static final class RowAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List<Row> rows;

        RowAdapter(Context context, List<Row> rows) {
            this.inflater = LayoutInflater.from(context);
            this.rows = rows;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when no view is recycled; the text views are looked up on each bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_repay_month, parent, false);
            }
            // Amounts are formatted to two decimals with Locale.CHINA, so 1234.5 shows as
            // ¥1234.50.
            Row row = rows.get(position);
            ((TextView) convertView.findViewById(R.id.tv_month))
                    .setText(String.format(Locale.CHINA, "第 %d 期", row.month));
            ((TextView) convertView.findViewById(R.id.tv_repay))
                    .setText(String.format(Locale.CHINA, "¥%.2f", row.repay));
            ((TextView) convertView.findViewById(R.id.tv_detail))
                    .setText(String.format(Locale.CHINA, "本金 ¥%.2f    利息 ¥%.2f    余额 ¥%.2f",
                            row.principal, row.interest, row.remain));
            return convertView;
        }
    }
}
