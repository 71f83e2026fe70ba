/*
 * Robolectric tests of the house-loan calculator as it is opened from the tool list by name. Each
 * test starts the screen afresh, types amounts into the business, fund or blended tab and reads
 * every result field through results(). The first test also checks the input toasts and follows
 * the schedule dialog into the repayment schedule screen. The last test opens the rate history and
 * reads its expandable list by building group and child views straight from the adapter.
 */
package com.taotao.tools.houseloans.ui;

import static com.taotao.tools.ToolScreens.open;
import static com.taotao.tools.ToolScreens.text;
import static com.taotao.tools.ToolScreens.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.taotao.calculator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The house-loan calculator as the tool list opens it, with its schedule and rate table. */
@RunWith(RobolectricTestRunner.class)
public class HouseLoansMainActivityTest {

    private HouseLoansMainActivity a;

    @Before
    public void start() {
        // ToolScreens.open finds the tool by its listed name and returns the opened screen, so
        // each test starts from a fresh activity.
        a = open("房贷计算器", HouseLoansMainActivity.class);
    }

    /** 等额本息 month, 等额本金 first month, its monthly drop, then interest and totals of both. */
    private String results() {
        // Amounts above ¥10,000 are shown in 万 (units of ten thousand), so 57.07万 means ¥570,700.
        return text(a, R.id.tv_epi_month) + " " + text(a, R.id.tv_ep_month) + " " + text(a, R.id.tv_ep_delta) + " "
                + text(a, R.id.tv_epi_interest) + " " + text(a, R.id.tv_ep_interest) + " "
                + text(a, R.id.tv_epi_total) + " " + text(a, R.id.tv_ep_total);
    }

    @Test
    public void businessLoanGivesBothMethodsAndA240MonthSchedule() {
        a.findViewById(R.id.btn_business).performClick();
        assertEquals("商贷金额不能为空", ShadowToast.getTextOfLatestToast());
        // A lone point is no amount either.
        type(a, R.id.business_loan, ".", R.id.business_loan_rate, "4.90");
        a.findViewById(R.id.btn_business).performClick();
        assertEquals("商贷金额不能为空", ShadowToast.getTextOfLatestToast());
        // The schedule can only be shown after a calculation has stored its results.
        a.findViewById(R.id.btn_repay_schedule).performClick();
        assertEquals("请先计算", ShadowToast.getTextOfLatestToast());

        type(a, R.id.business_loan, "100");
        type(a, R.id.business_loan_rate, "4.90");
        // With no term chosen, the spinner stands on 240 months, and this figure is used in the
        // results below.
        assertEquals("20年(240期)", ((TextView) ((Spinner) a.findViewById(R.id.business_repaytime))
                .getSelectedView().findViewById(R.id.name)).getText().toString());
        a.findViewById(R.id.btn_business).performClick();
        // For 100万 at 4.90 %: the monthly rate is 0.049 / 12 ≈ 0.0040833, so equal principal pays
        // 1000000 / 240 + 1000000 × 0.0040833 = 4166.67 + 4083.33 = 8250.00 first, and falls by
        // 4166.67 × 0.0040833 ≈ 17.01 each month.
        assertEquals("¥6544.44 ¥8250.00 每月递减 ¥17.01 ¥57.07万 ¥49.20万 ¥157.07万 ¥149.20万", results());

        a.findViewById(R.id.btn_repay_schedule).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the dialog is the equal-installment schedule, as the toolbar title below
        // shows; idling the main looper lets the click's handler run and start the screen.
        dialog.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        RepaymentScheduleActivity s = Robolectric.buildActivity(RepaymentScheduleActivity.class, next).setup().get();
        ListView list = s.findViewById(R.id.lv_schedule);
        assertEquals(240, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("等额本息明细", ((TextView) s.findViewById(R.id.tv_toolbar_title)).getText().toString());
        assertEquals("共 240 期\n累计还款 ¥1570665.70\n累计利息 ¥570665.71",
                ((TextView) s.findViewById(R.id.tv_schedule_summary)).getText().toString());
        // First-month interest is 1000000 × 0.049 / 12 = 4083.33, so 6544.44 − 4083.33 = 2461.11
        // goes to principal.
        assertEquals("第 1 期 ¥6544.44 本金 ¥2461.11    利息 ¥4083.33    余额 ¥997538.88",
                ((TextView) first.findViewById(R.id.tv_month)).getText() + " "
                + ((TextView) first.findViewById(R.id.tv_repay)).getText() + " "
                + ((TextView) first.findViewById(R.id.tv_detail)).getText());
    }

    @Test
    public void fundAndBlendTabsUseTheirOwnFields() {
        a.findViewById(R.id.chip_accumulation).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tab_accumulation).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tab_business).getVisibility());
        type(a, R.id.accumulation_loan, "60");
        a.findViewById(R.id.btn_accumulation).performClick();
        // 60万 at the fund's 2.60 %: 600000 / 240 = 2500 plus 600000 × 0.026 / 12 = 1300 gives
        // 3800.00, with a drop of 2500 × 0.00217 ≈ 5.42 a month.
        assertEquals("¥3208.73 ¥3800.00 每月递减 ¥5.42 ¥17.01万 ¥15.66万 ¥77.01万 ¥75.67万", results());

        a.findViewById(R.id.chip_blend).performClick();
        type(a, R.id.blend_business_loan, "70");
        type(a, R.id.blend_accumulation_loan, "30");
        // Equal principal first month: 2916.67 + 2041.67 for the business part plus 1250 + 650 for
        // the fund part gives 6858.33.
        a.findViewById(R.id.btn_blend).performClick();
        // Business 70 at the newest LPR 3.50 % plus fund 30 at 2.60 %: the sums of the two parts.
        assertEquals("¥5664.08 ¥6858.33 每月递减 ¥11.22 ¥35.94万 ¥32.43万 ¥135.94万 ¥132.43万", results());
        assertEquals("最新商贷 3.50%（5年期以上LPR），首套公积金 2.60%（2025年5月20日）", text(a, R.id.tv_rate_hint));
    }

    private static String group(ExpandableListView list, int g) {
        // Building the group view from the adapter reads the row's text without laying out the
        // list; the same is done for children below.
        View v = list.getExpandableListAdapter().getGroupView(g, false, null, list);
        return ((TextView) v.findViewById(R.id.label_expand_group)).getText().toString();
    }

    private static String child(ExpandableListView list, int g) {
        // Each rate group has one child, at index 0, holding the business and fund rates.
        View v = list.getExpandableListAdapter().getChildView(g, 0, true, null, list);
        return ((TextView) v.findViewById(R.id.business_rate)).getText() + " "
                + ((TextView) v.findViewById(R.id.accumulation_rate)).getText();
    }

    @Test
    public void rateTableListsTheHistoryNewestFirst() {
        a.findViewById(R.id.btn_rate_history).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        RateHistoryActivity r = Robolectric.buildActivity(RateHistoryActivity.class, next).setup().get();
        ExpandableListView list = r.findViewById(R.id.elv_rate);
        // The 24 groups run from the newest change at index 0 down to the oldest at index 23.
        assertEquals(24, list.getExpandableListAdapter().getGroupCount());
        assertEquals("2025年5月20日", group(list, 0));
        assertEquals("3.50 2.60", child(list, 0));
        assertEquals("2022年5月20日 4.45 3.25", group(list, 9) + " " + child(list, 9));
        assertEquals("2011年7月7日 7.05 4.90", group(list, 23) + " " + child(list, 23));
    }
}
