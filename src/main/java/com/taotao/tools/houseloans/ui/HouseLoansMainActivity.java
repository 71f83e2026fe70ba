/*
 * Loan-calculator screen with three input tabs (business, housing-fund and a blend of both) that
 * turns each tab's amount, term, yearly rate and first repayment date into two loan objects, one
 * per repayment method, and shows their first-month payment, total interest and total repaid side
 * by side. Each calculate button validates its tab, converts the inputs, writes the results into
 * one shared set of result views, stores the inputs for the schedule screen and speaks a summary.
 * The rememberSingle and rememberBlend fields connect a calculation to openSchedule, which refuses
 * to run until one of them has been called. onCreate's init order matters because later steps use
 * views found by earlier ones.
 */
package com.taotao.tools.houseloans.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.calculator.voice.AppVoice;
import com.taotao.tools.calculator.voice.CalculatorSpeak;
import com.taotao.tools.env.AdEnv;
import com.taotao.tools.houseloans.bean.EquivalentPrincipalInterestLoan;
import com.taotao.tools.houseloans.bean.EquivalentPrincipalLoan;
import com.taotao.tools.houseloans.bean.IUIShowText;
import com.taotao.tools.houseloans.model.RateHistoryManager;
import com.taotao.tools.houseloans.model.RepayTimeManager;
import com.taotao.tools.utils.InputUtil;
import com.taotao.utils.CalendarUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HouseLoansMainActivity extends BaseActivity implements View.OnClickListener {

    private TextView mEpiMonth;
    private TextView mEpMonth;
    private TextView mEpTotalInterest;
    private TextView mEpTotalMoney;
    private TextView mEpiTotalInterest;
    private TextView mEpiTotalMoney;
    private TextView mEpMonthDelta;
    private View mTabBusiness;
    private View mTabAccumulation;
    private View mTabBlend;
    private TextView mChipBusiness;
    private TextView mChipAccumulation;
    private TextView mChipBlend;

    /**
     * Set to true by rememberSingle or rememberBlend and never cleared, so after the first
     * successful calculation the schedule button always opens with the latest inputs.
     */
    private boolean hasLoanResult;
    /**
     * Chooses which RepaymentScheduleActivity.start overload openSchedule uses; when false, only
     * the first set of last* fields is read, and the *2 fields may keep stale blend values.
     */
    private boolean blendResult;
    /**
     * Loan in yuan and rate as a monthly fraction, exactly as passed to the loan objects; after a
     * blend calculation this first set holds the business part and the *2 set the housing-fund
     * part.
     */
    private float lastLoan;
    private int lastMonths;
    private float lastRate;
    private float lastLoan2;
    private int lastMonths2;
    private float lastRate2;

    // 商业贷款
    private EditText mBusinessLoan;
    private EditText mBusinessRate;
    private EditText mBusinessFirstRepayDay;
    private Spinner mBusinessRepayTimesSpinner;
    private Button mBusinessCalculatorBtn;
    // 公积金
    private EditText mAccumulationLoan;
    private EditText mAccumulationRate;
    private EditText mAccumulationFirstRepayDay;
    private Spinner mAccumulationRepayTimesSpinner;
    private Button mAccumulationCalculatorBtn;
    // 混合贷款
    private EditText mBlendAccumulationLoan;
    private EditText mBlendAccumulationRate;
    private Spinner mBlendAccumulationRepayTimesSpinner;
    private EditText mBlendBusinessLoan;
    private EditText mBlendBusinessRate;
    private Spinner mBlendBusinessRepayTimesSpinner;
    private EditText mBlendFirstRepayDay;
    private Button mBlendCalculatorBtn;

    /**
     * Order matters: initCommonViews finds the result views that initDefault writes, and
     * applyLatestRates must run after the three tab inits because it fills their rate EditTexts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_loans_main);
        showToolbar("房贷计算");

        initCommonViews();
        initDefault();
        initBusiness();
        initAccumulation();
        initBlend();
        applyLatestRates();
    }

    /**
     * Overwrites all four rate fields with the manager's latest percentages formatted to two
     * decimals, so the blend tab starts with the same rates as the single tabs.
     */
    private void applyLatestRates() {
        RateHistoryManager manager = RateHistoryManager.getManager(this);
        String biz = String.format(Locale.CHINA, "%.2f", manager.getLatestBusinessPercent());
        String fund = String.format(Locale.CHINA, "%.2f", manager.getLatestAccumulationPercent());
        mBusinessRate.setText(biz);
        mBlendBusinessRate.setText(biz);
        mAccumulationRate.setText(fund);
        mBlendAccumulationRate.setText(fund);

        // The lookup can return null when the inflated layout has no such view; the hint is then
        // skipped and the rates are still filled in.
        TextView hint = findViewById(R.id.tv_rate_hint);
        if (hint != null) {
            hint.setText(String.format(Locale.CHINA,
                    "最新商贷 %s%%（5年期以上LPR），首套公积金 %s%%（%s）",
                    biz, fund, manager.getLatestTitle()));
        }
    }

    /**
     * Zeros make both show methods display dashes and hide the monthly-decrease line, so the
     * result area starts empty instead of showing ¥0.00.
     */
    private void initDefault() {
        showMonthlyRepayments(0, 0, 0, mEpiMonth, mEpMonth);
        showTotals(0, 0, mEpiTotalInterest, mEpTotalInterest);
        showTotals(0, 0, mEpiTotalMoney, mEpTotalMoney);
    }

    /**
     * The tab and chip views are assigned before showLoanTab(0), which reads them, so the business
     * tab is visible first.
     */
    private void initCommonViews() {
        AdEnv.initBannerAd(this);
        mTabBusiness = findViewById(R.id.tab_business);
        mTabAccumulation = findViewById(R.id.tab_accumulation);
        mTabBlend = findViewById(R.id.tab_blend);
        mChipBusiness = findViewById(R.id.chip_business);
        mChipAccumulation = findViewById(R.id.chip_accumulation);
        mChipBlend = findViewById(R.id.chip_blend);
        mChipBusiness.setOnClickListener(v -> showLoanTab(0));
        mChipAccumulation.setOnClickListener(v -> showLoanTab(1));
        mChipBlend.setOnClickListener(v -> showLoanTab(2));
        showLoanTab(0);

        mEpiMonth = findViewById(R.id.tv_epi_month);
        mEpiTotalInterest = findViewById(R.id.tv_epi_interest);
        mEpiTotalMoney = findViewById(R.id.tv_epi_total);
        mEpMonth = findViewById(R.id.tv_ep_month);
        mEpMonthDelta = findViewById(R.id.tv_ep_delta);
        mEpTotalInterest = findViewById(R.id.tv_ep_interest);
        mEpTotalMoney = findViewById(R.id.tv_ep_total);
        findViewById(R.id.btn_epi_desc).setOnClickListener(this);
        findViewById(R.id.btn_ep_desc).setOnClickListener(this);
        findViewById(R.id.btn_repay_schedule).setOnClickListener(this);
        findViewById(R.id.btn_rate_history).setOnClickListener(this);
    }

    /**
     * Each spinner gets its own adapter over the same term list, starting at the manager's default
     * index, and the first repayment date starts as today.
     */
    private void initBusiness() {
        mBusinessLoan = findViewById(R.id.business_loan);
        mBusinessRate = findViewById(R.id.business_loan_rate);
        mBusinessRepayTimesSpinner = findViewById(R.id.business_repaytime);
        mBusinessRepayTimesSpinner.setAdapter(new SpinnerAdapter(this, RepayTimeManager.getManager().getTimes()));
        mBusinessRepayTimesSpinner.setSelection(RepayTimeManager.getManager().getDefaultCount());
        mBusinessFirstRepayDay = findViewById(R.id.et_business_first_repay_day);
        Calendar calendar = Calendar.getInstance();
        mBusinessFirstRepayDay.setText(CalendarUtil.convertDateToString(calendar.getTime()));
        mBusinessFirstRepayDay.setOnClickListener(this);
        mBusinessCalculatorBtn = findViewById(R.id.btn_business);
        mBusinessCalculatorBtn.setOnClickListener(this);
    }

    /**
     * Set up the same way as the business tab, with its own views.
     */
    private void initAccumulation() {
        mAccumulationLoan = findViewById(R.id.accumulation_loan);
        mAccumulationRate = findViewById(R.id.accumulation_loan_rate);
        mAccumulationRepayTimesSpinner = findViewById(R.id.accumulation_repaytime);
        mAccumulationRepayTimesSpinner.setAdapter(new SpinnerAdapter(this, RepayTimeManager.getManager().getTimes()));
        mAccumulationRepayTimesSpinner.setSelection(RepayTimeManager.getManager().getDefaultCount());
        mAccumulationFirstRepayDay = findViewById(R.id.et_accumulation_first_repay_day);
        Calendar calendar = Calendar.getInstance();
        mAccumulationFirstRepayDay.setText(CalendarUtil.convertDateToString(calendar.getTime()));
        mAccumulationFirstRepayDay.setOnClickListener(this);
        mAccumulationCalculatorBtn = findViewById(R.id.btn_accumulation);
        mAccumulationCalculatorBtn.setOnClickListener(this);
    }

    /**
     * The blend tab has separate term spinners for the two parts but one shared first-repayment
     * date field.
     */
    private void initBlend() {
        mBlendAccumulationLoan = findViewById(R.id.blend_accumulation_loan);
        mBlendAccumulationRate = findViewById(R.id.blend_accumulation_loan_rate);
        mBlendAccumulationRepayTimesSpinner = findViewById(R.id.blend_accumulation_repaytime);
        mBlendAccumulationRepayTimesSpinner.setAdapter(new SpinnerAdapter(this, RepayTimeManager.getManager().getTimes()));
        mBlendAccumulationRepayTimesSpinner.setSelection(RepayTimeManager.getManager().getDefaultCount());

        mBlendBusinessLoan = findViewById(R.id.blend_business_loan);
        mBlendBusinessRate = findViewById(R.id.blend_business_loan_rate);
        mBlendBusinessRepayTimesSpinner = findViewById(R.id.blend_business_repaytime);
        mBlendBusinessRepayTimesSpinner.setAdapter(new SpinnerAdapter(this, RepayTimeManager.getManager().getTimes()));
        mBlendBusinessRepayTimesSpinner.setSelection(RepayTimeManager.getManager().getDefaultCount());

        mBlendFirstRepayDay = findViewById(R.id.et_blend_first_repay_day);
        Calendar calendar = Calendar.getInstance();
        mBlendFirstRepayDay.setText(CalendarUtil.convertDateToString(calendar.getTime()));
        mBlendFirstRepayDay.setOnClickListener(this);
        mBlendCalculatorBtn = findViewById(R.id.btn_blend);
        mBlendCalculatorBtn.setOnClickListener(this);
    }

    /**
     * Routes every registered click by view id; date fields open a picker, calculate buttons run
     * their tab, the two description buttons show string resources in a dialog, and ids not listed
     * are ignored.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.et_business_first_repay_day) {
            selectDate(mBusinessFirstRepayDay);
        } else if (viewId == R.id.btn_business) {
            calculatorBusiness();
        } else if (viewId == R.id.et_accumulation_first_repay_day) {
            selectDate(mAccumulationFirstRepayDay);
        } else if (viewId == R.id.btn_accumulation) {
            calculatorAccumulation();
        } else if (viewId == R.id.et_blend_first_repay_day) {
            selectDate(mBlendFirstRepayDay);
        } else if (viewId == R.id.btn_blend) {
            calculatorBlend();
        } else if (viewId == R.id.btn_epi_desc) {
            showDialog(getString(R.string.epi_desc));
        } else if (viewId == R.id.btn_ep_desc) {
            showDialog(getString(R.string.ep_desc));
        } else if (viewId == R.id.btn_rate_history) {
            startActivity(new Intent(this, RateHistoryActivity.class));
        } else if (viewId == R.id.btn_repay_schedule) {
            openSchedule();
        }
    }

    /**
     * Clears blendResult so a single-loan result replaces any earlier blend result for the
     * schedule screen.
     */
    private void rememberSingle(float loan, int months, float rate) {
        hasLoanResult = true;
        blendResult = false;
        lastLoan = loan;
        lastMonths = months;
        lastRate = rate;
    }

    private void rememberBlend(float loan1, int months1, float rate1,
                               float loan2, int months2, float rate2) {
        hasLoanResult = true;
        blendResult = true;
        lastLoan = loan1;
        lastMonths = months1;
        lastRate = rate1;
        lastLoan2 = loan2;
        lastMonths2 = months2;
        lastRate2 = rate2;
    }

    /**
     * Without a prior calculation it only shows a toast. Otherwise the list's first item (index 0)
     * asks for the equal-instalment schedule and the second for the equal-principal schedule, and
     * the blend case adds the second loan and a trailing true.
     */
    private void openSchedule() {
        if (!hasLoanResult) {
            Toast.makeText(this, "请先计算", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("还款明细")
                .setItems(new String[]{"等额本息", "等额本金"}, (dialog, which) -> {
                    boolean equalInterest = which == 0;
                    if (blendResult) {
                        RepaymentScheduleActivity.start(this, equalInterest,
                                lastLoan, lastMonths, lastRate,
                                lastLoan2, lastMonths2, lastRate2, true);
                    } else {
                        RepaymentScheduleActivity.start(this, equalInterest,
                                lastLoan, lastMonths, lastRate);
                    }
                })
                .show();
    }

    private void showDialog(String s) {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setMessage(s);
        ad.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ad.show();
    }

    /**
     * The picker always opens on today's date, not on the date already in the field. The chosen
     * year, month and day are written into the same Calendar, so it keeps the time of day from
     * when the dialog was created.
     */
    private void selectDate(EditText firstRepayDay) {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog (HouseLoansMainActivity.this
                , new DatePickerDialog.OnDateSetListener() {
            // Both DatePicker and Calendar use zero-based months, so month goes straight into
            // Calendar.MONTH.
            public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                onSelectFirstRepayDay(firstRepayDay, calendar);
            }
        }
                , calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
                .get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * The field stores the date as text; the calculate methods later parse it back with
     * CalendarUtil.strToDate.
     */
    private void onSelectFirstRepayDay(EditText firstRepayDay, Calendar calendar) {
        String dateText = CalendarUtil.convertDateToString(calendar.getTime());
        firstRepayDay.setText(dateText);
    }

    /**
     * Returns before any parsing when validation fails. The amount is entered in units of ten
     * thousand yuan and the rate as a yearly percentage, and both are converted before two loan
     * objects are built from the same inputs.
     */
    private void calculatorBusiness() {
        if (!checkBusinessParams(mBusinessLoan, mBusinessRate)) {
            return;
        }
        String equivalentPrincipalTitle = getString(R.string.ep_title);
        String equivalentPrincipalDesc = getString(R.string.ep_desc);
        int equivalentPrincipalColor = getResources().getColor(R.color.epi_color);
        String equivalentPrincipalInterestTitle = getString(R.string.epi_title);
        String equivalentPrincipalInterestDesc = getString(R.string.epi_desc);
        int equivalentPrincipalInterestColor = getResources().getColor(R.color.ep_color);
        // Converts ten-thousand-yuan units to yuan, for example an input of 100 gives 1,000,000.
        float money = Float.parseFloat(mBusinessLoan.getText().toString()) * 10000;
        // The spinner position is passed to getRepayCount one-based, so position 0 becomes 1.
        int repays = RepayTimeManager.getManager().getRepayCount(mBusinessRepayTimesSpinner.getSelectedItemPosition() + 1);
        // Dividing by 1200 turns a yearly percentage into a monthly fraction: 3.60 / 1200 = 0.003.
        float rate = Float.parseFloat(mBusinessRate.getText().toString()) / 1200;
        Date date = CalendarUtil.strToDate(mBusinessFirstRepayDay.getText().toString());
        EquivalentPrincipalLoan epLoan = new EquivalentPrincipalLoan(equivalentPrincipalTitle,
                equivalentPrincipalColor, equivalentPrincipalDesc, money, repays, rate, date);
        EquivalentPrincipalInterestLoan epiLoan = new EquivalentPrincipalInterestLoan(
                equivalentPrincipalInterestTitle, equivalentPrincipalInterestColor,
                equivalentPrincipalInterestDesc, money, repays, rate, date);
        // The second argument to the month view comes from EquivalentPrincipalLoan (epLoan), and
        // the first from EquivalentPrincipalInterestLoan (epiLoan). The delta is how much epLoan's
        // payment drops from month 1 to month 2.
        showMonthlyRepayments(epiLoan.getMonthRepay(1), epLoan.getMonthRepay(1),
                epLoan.getMonthRepay(1) - epLoan.getMonthRepay(2),
                mEpiMonth, mEpMonth);
        showTotals(epiLoan.getTotalInterest(), epLoan.getTotalInterest(),
                mEpiTotalInterest, mEpTotalInterest);
        showTotals(epiLoan.getTotalPrincipalAndInterest(), epLoan.getTotalPrincipalAndInterest(),
                mEpiTotalMoney, mEpTotalMoney);
        // Stores the converted values, so the schedule screen gets yuan and the monthly fraction,
        // not the raw text.
        rememberSingle(money, repays, rate);
        speakLoanResult(epiLoan.getMonthRepay(1), epLoan.getMonthRepay(1),
                epiLoan.getTotalInterest(), epLoan.getTotalInterest());
    }

    /**
     * Same steps as calculatorBusiness, reading the housing-fund tab's fields and showing the
     * housing-fund error messages when validation fails.
     */
    private void calculatorAccumulation() {
        if (!checkAccumulationParams(mAccumulationLoan, mAccumulationRate)) {
            return;
        }
        String equivalentPrincipalTitle = getString(R.string.ep_title);
        String equivalentPrincipalDesc = getString(R.string.ep_desc);
        int equivalentPrincipalColor = getResources().getColor(R.color.epi_color);
        String equivalentPrincipalInterestTitle = getString(R.string.epi_title);
        String equivalentPrincipalInterestDesc = getString(R.string.epi_desc);
        int equivalentPrincipalInterestColor = getResources().getColor(R.color.ep_color);
        float money = Float.parseFloat(mAccumulationLoan.getText().toString()) * 10000;
        int repays = RepayTimeManager.getManager().getRepayCount(mAccumulationRepayTimesSpinner.getSelectedItemPosition() + 1);
        float rate = Float.parseFloat(mAccumulationRate.getText().toString()) / 1200;
        Date date = CalendarUtil.strToDate(mAccumulationFirstRepayDay.getText().toString());
        EquivalentPrincipalLoan epLoan = new EquivalentPrincipalLoan(equivalentPrincipalTitle,
                equivalentPrincipalColor, equivalentPrincipalDesc, money, repays, rate, date);
        EquivalentPrincipalInterestLoan epiLoan = new EquivalentPrincipalInterestLoan(
                equivalentPrincipalInterestTitle, equivalentPrincipalInterestColor,
                equivalentPrincipalInterestDesc, money, repays, rate, date);
        showMonthlyRepayments(epiLoan.getMonthRepay(1), epLoan.getMonthRepay(1),
                epLoan.getMonthRepay(1) - epLoan.getMonthRepay(2),
                mEpiMonth, mEpMonth);
        showTotals(epiLoan.getTotalInterest(), epLoan.getTotalInterest(),
                mEpiTotalInterest, mEpTotalInterest);
        showTotals(epiLoan.getTotalPrincipalAndInterest(), epLoan.getTotalPrincipalAndInterest(),
                mEpiTotalMoney, mEpTotalMoney);
        rememberSingle(money, repays, rate);
        speakLoanResult(epiLoan.getMonthRepay(1), epLoan.getMonthRepay(1),
                epiLoan.getTotalInterest(), epLoan.getTotalInterest());
    }

    /**
     * The business fields are checked first, so when both parts are invalid only the business
     * toast appears. Each part becomes its own pair of loan objects, and the shown figures are
     * per-method sums of the two parts.
     */
    private void calculatorBlend() {
        if (!checkBusinessParams(mBlendBusinessLoan, mBlendBusinessRate)) {
            return;
        }
        if (!checkAccumulationParams(mBlendAccumulationLoan, mBlendAccumulationRate)) {
            return;
        }
        String equivalentPrincipalTitle = getString(R.string.ep_title);
        String equivalentPrincipalDesc = getString(R.string.ep_desc);
        int equivalentPrincipalColor = getResources().getColor(R.color.epi_color);
        String equivalentPrincipalInterestTitle = getString(R.string.epi_title);
        String equivalentPrincipalInterestDesc = getString(R.string.epi_desc);
        int equivalentPrincipalInterestColor = getResources().getColor(R.color.ep_color);

        // 公积金贷款
        float accumulationMoney = Float.parseFloat(mBlendAccumulationLoan.getText().toString()) * 10000;
        int accumulationRepays = RepayTimeManager.getManager().getRepayCount(mBlendAccumulationRepayTimesSpinner.getSelectedItemPosition() + 1);
        float accumulationRate = Float.parseFloat(mBlendAccumulationRate.getText().toString()) / 1200;
        // Both parts read the one shared date field, so they start repaying on the same date.
        Date accumulationDate = CalendarUtil.strToDate(mBlendFirstRepayDay.getText().toString());
        EquivalentPrincipalLoan epLoanAccumulation = new EquivalentPrincipalLoan(equivalentPrincipalTitle,
                equivalentPrincipalColor, equivalentPrincipalDesc, accumulationMoney, accumulationRepays, accumulationRate, accumulationDate);
        EquivalentPrincipalInterestLoan epiLoanAccumulation = new EquivalentPrincipalInterestLoan(
                equivalentPrincipalInterestTitle, equivalentPrincipalInterestColor,
                equivalentPrincipalInterestDesc, accumulationMoney, accumulationRepays, accumulationRate, accumulationDate);

        // 商业贷款
        float businessMoney = Float.parseFloat(mBlendBusinessLoan.getText().toString()) * 10000;
        int businessRepays = RepayTimeManager.getManager().getRepayCount(mBlendBusinessRepayTimesSpinner.getSelectedItemPosition() + 1);
        float businessRate = Float.parseFloat(mBlendBusinessRate.getText().toString()) / 1200;
        Date businessDate = CalendarUtil.strToDate(mBlendFirstRepayDay.getText().toString());
        EquivalentPrincipalLoan epLoanBusiness = new EquivalentPrincipalLoan(equivalentPrincipalTitle,
                equivalentPrincipalColor, equivalentPrincipalDesc, businessMoney, businessRepays, businessRate, businessDate);
        EquivalentPrincipalInterestLoan epiLoanBusiness = new EquivalentPrincipalInterestLoan(
                equivalentPrincipalInterestTitle, equivalentPrincipalInterestColor,
                equivalentPrincipalInterestDesc, businessMoney, businessRepays, businessRate, businessDate);

        // Adds the two parts' first-month payments for each method, for example 3,000 + 2,000 =
        // 5,000 per month.
        float monthEqualInterest = epiLoanAccumulation.getMonthRepay(1) + epiLoanBusiness.getMonthRepay(1);
        float monthEqualCapital = epLoanAccumulation.getMonthRepay(1) + epLoanBusiness.getMonthRepay(1);
        float totalInterestEqualInterest = epiLoanAccumulation.getTotalInterest() + epiLoanBusiness.getTotalInterest();
        float totalInterestEqualCapital = epLoanAccumulation.getTotalInterest() + epLoanBusiness.getTotalInterest();
        // The combined monthly decrease is the sum of each part's drop from month 1 to month 2
        // under the equal-principal method.
        showMonthlyRepayments(monthEqualInterest, monthEqualCapital,
                epLoanAccumulation.getMonthRepay(1) - epLoanAccumulation.getMonthRepay(2)
                        + epLoanBusiness.getMonthRepay(1) - epLoanBusiness.getMonthRepay(2),
                mEpiMonth, mEpMonth);
        showTotals(totalInterestEqualInterest, totalInterestEqualCapital,
                mEpiTotalInterest, mEpTotalInterest);
        showTotals(epiLoanAccumulation.getTotalPrincipalAndInterest() + epiLoanBusiness.getTotalPrincipalAndInterest(), epLoanAccumulation.getTotalPrincipalAndInterest() + epLoanBusiness.getTotalPrincipalAndInterest(),
                mEpiTotalMoney, mEpTotalMoney);
        // Re-reads and converts the fields instead of reusing the locals; the inputs are
        // unchanged, so the values match. The business part goes in the first slot and the
        // housing-fund part in the second.
        rememberBlend(
                Float.parseFloat(mBlendBusinessLoan.getText().toString()) * 10000,
                RepayTimeManager.getManager().getRepayCount(mBlendBusinessRepayTimesSpinner.getSelectedItemPosition() + 1),
                Float.parseFloat(mBlendBusinessRate.getText().toString()) / 1200,
                Float.parseFloat(mBlendAccumulationLoan.getText().toString()) * 10000,
                RepayTimeManager.getManager().getRepayCount(mBlendAccumulationRepayTimesSpinner.getSelectedItemPosition() + 1),
                Float.parseFloat(mBlendAccumulationRate.getText().toString()) / 1200);
        speakLoanResult(monthEqualInterest, monthEqualCapital,
                totalInterestEqualInterest, totalInterestEqualCapital);
    }

    /**
     * Passes the two first-month payments and the two total-interest figures to CalculatorSpeak to
     * build the spoken sentence, then plays it through AppVoice.
     */
    private void speakLoanResult(float monthInterest, float monthCapital,
                                 float totalInterest, float totalCapital) {
        AppVoice.speak(this, CalculatorSpeak.loanResultUtterance(
                monthInterest, monthCapital, totalInterest, totalCapital));
    }

    /**
     * Stops any speech still playing before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        AppVoice.stop();
        super.onDestroy();
    }

    /**
     * Stops at the first field that is not a number, so only one toast is shown, and the calculate
     * methods parse the text only after this returns true.
     */
    private boolean checkBusinessParams(EditText loanText, EditText rateText) {
        if (!InputUtil.isNumber(loanText.getText())) {
            Toast.makeText(this, "商贷金额不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!InputUtil.isNumber(rateText.getText())) {
            Toast.makeText(this, "商业贷款利率不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Same check as checkBusinessParams with housing-fund messages; the blend tab calls both.
     */
    private boolean checkAccumulationParams(EditText loanText, EditText rateText) {
        if (!InputUtil.isNumber(loanText.getText())) {
            Toast.makeText(this, "公积金金额不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!InputUtil.isNumber(rateText.getText())) {
            Toast.makeText(this, "公积金利率不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Exactly one of the three tab containers is visible, and each chip's style follows whether
     * its index matches tab.
     */
    private void showLoanTab(int tab) {
        mTabBusiness.setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
        mTabAccumulation.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
        mTabBlend.setVisibility(tab == 2 ? View.VISIBLE : View.GONE);
        styleChip(mChipBusiness, tab == 0);
        styleChip(mChipAccumulation, tab == 1);
        styleChip(mChipBlend, tab == 2);
    }

    /**
     * The selected chip is filled with white text; the others use the outline background and the
     * accent color.
     */
    private void styleChip(TextView chip, boolean selected) {
        chip.setBackgroundResource(selected ? R.drawable.bg_chip_filled : R.drawable.bg_chip_button);
        chip.setTextColor(getResources().getColor(selected ? com.taotao.ads.R.color.white : com.taotao.ads.R.color.colorAccent));
    }

    /**
     * Both values zero means there is no result, so both fields show a dash and the decrease line
     * is hidden. The decrease line is also the shared mEpMonthDelta view, whatever views are
     * passed in.
     */
    private void showMonthlyRepayments(float interestVal, float capitalVal, float delta,
                                       TextView interestTv, TextView capitalTv) {
        if (interestVal == 0 && capitalVal == 0) {
            interestTv.setText("—");
            capitalTv.setText("—");
            mEpMonthDelta.setVisibility(View.GONE);
            return;
        }
        interestTv.setText(formatYuan(interestVal));
        capitalTv.setText(formatYuan(capitalVal));
        // The threshold is half a fen, so a decrease that would print as ¥0.00 (for example 0.004)
        // stays hidden, while 0.006 shows as ¥0.01.
        if (delta > 0.005f) {
            mEpMonthDelta.setVisibility(View.VISIBLE);
            mEpMonthDelta.setText(String.format(Locale.CHINA, "每月递减 %s", formatYuan(delta)));
        } else {
            mEpMonthDelta.setVisibility(View.GONE);
        }
    }

    /**
     * Same zero rule as showMonthlyRepayments, but with no delta line and amounts shown in
     * units of 10,000 yuan.
     */
    private void showTotals(float interestVal, float capitalVal,
                            TextView interestTv, TextView capitalTv) {
        if (interestVal == 0 && capitalVal == 0) {
            interestTv.setText("—");
            capitalTv.setText("—");
            return;
        }
        interestTv.setText(formatWan(interestVal));
        capitalTv.setText(formatWan(capitalVal));
    }

    /**
     * Two decimals in yuan with a ¥ prefix, for example 5234.5 becomes "¥5234.50".
     */
    private static String formatYuan(float val) {
        return String.format(Locale.CHINA, "¥%.2f", val);
    }

    /**
     * Divides by 10,000 for the ten-thousand-yuan unit, for example 1,234,567 becomes "¥123.46万".
     */
    private static String formatWan(float val) {
        return String.format(Locale.CHINA, "¥%.2f万", val / 10000f);
    }

    /**
     * Shows each term's display text from IUIShowText. The spinners use only positions, so getItem
     * and getItemId return fixed values and the selection is read with getSelectedItemPosition.
     */
    static class SpinnerAdapter extends BaseAdapter {

        private Context context;
        private List<IUIShowText> items;

        public SpinnerAdapter(Context context, List<IUIShowText> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the spinner shows no rows instead of failing.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent);
        }

        /**
         * Reuses convertView and its tagged holder when one is given, so the row layout is
         * inflated only for new rows and only the text is reset on each call.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            SpinnerHolder holder;
            if (convertView == null) {
                holder = new SpinnerHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_house_spinner, parent, false);
                holder.name = view.findViewById(R.id.name);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (SpinnerHolder) view.getTag();
            }
            holder.name.setText(items.get(position).getShowText());
            return view;
        }
    }

    /**
     * Caches the row's TextView in the view's tag so getView does not look it up again on each
     * reuse.
     */
    static class SpinnerHolder {
        TextView name;
    }
}
