/*
 * Collects a monthly pre-tax salary, a city, social-insurance and housing-fund bases and rates,
 * and special deduction choices, then renders a contribution table and a month-by-month tax and
 * net-pay table. The city spinner drives everything: picking a city stores it in preferences,
 * loads that city's rule bean and resets the form to its defaults. While the base checkboxes are
 * unchecked, salary edits keep the social and fund base fields clamped to the city's minimum and
 * maximum. Pressing the calculate button reads the current base fields, rates and deduction
 * spinners and hands them to RateRuleManager to fill both result tables.
 */
package com.taotao.tools.salarycalculator.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;
import com.taotao.tools.salarycalculator.bean.CitySocialSecurityBean;
import com.taotao.tools.salarycalculator.model.MainCitySocialSecurityManager;
import com.taotao.tools.salarycalculator.model.RateRuleManager;
import com.taotao.tools.salarycalculator.utils.KeyboardUtil;
import com.taotao.tools.salarycalculator.utils.LogUtil;
import com.taotao.tools.utils.InputUtil;

import java.util.Arrays;
import java.util.List;

public class SalaryCalculatorMainActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private Spinner mSpinnerCities;
    private Spinner mSpinnerAccumulation;
    private Spinner mSpinnerMoreAccumulation;
    private Spinner mSpinnerZiNv;
    private Spinner mSpinnerYinger;
    private Spinner mSpinnerJiaoyu;
    private Spinner mSpinnerDaikuan;
    private Spinner mSpinnerZhufang;
    private Spinner mSpinnerLaoren;
    private LinearLayout mSocialContainer;
    private LinearLayout mSalaryContainer;
    private EditText mEtSocial;
    private EditText mEtAccumulation;
    private EditText mEtDabing;
    private CheckBox mCbSocial;
    private CheckBox mCbAccumulation;
    private EditText mEtSalary;
    private TextView mTvSocialMinTag;
    private TextView mTvAccumulationMinTag;

    /**
     * Rule bean of the selected city, first set by initDefault and replaced by the city spinner
     * listener; the salary watcher, the clamping helpers and both result tables dereference it, so
     * it must be non-null before any of them run.
     */
    private CitySocialSecurityBean mCurCitySocialSecurityBean;
    /**
     * Both rates hold a spinner position used directly as a percentage, so position 12 becomes 12
     * percent once inflateSocialItem divides by 100.
     */
    private float mSelectAccumulationRate;
    private float mSelectMoreAccumulationRate;
    /**
     * Written by getSpecialItem and cleared by reset; mYearSpecialValue is passed to every
     * RateRuleManager tax and salary call.
     */
    private boolean hasYearSpecial;
    private float mYearSpecialValue;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salary_calculator_main);
        showToolbar("工资计算器");
        initViews();
        initDefault();
        AdEnv.initBannerAd(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Caches the row's name view in the row's tag so recycled rows skip findViewById.
     */
    static class SpinnerCityHolder {
        TextView name;
    }

    /**
     * Lists the manager's city beans, showing only each city's name; BaseAdapter's default
     * dropdown view reuses getView, so the open list looks the same.
     */
    private static class SpinnerCityAdapter extends BaseAdapter {
        private List<CitySocialSecurityBean> items;
        private Context context;

        public SpinnerCityAdapter(Context context, List<CitySocialSecurityBean> beans) {
            this.items = beans;
            this.context = context;
        }

        /**
         * A null list gives an empty spinner rather than a crash.
         */
        public int getCount() {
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

        /**
         * Inflates a new row only when no recycled view is given; otherwise it reuses the holder
         * stored in the recycled view's tag and just rebinds the city name.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SpinnerCityHolder holder;
            View result;
            if (convertView == null) {
                holder = new SpinnerCityHolder();
                result = LayoutInflater.from(context).inflate(R.layout.spinner_item, parent, false);
                holder.name = result.findViewById(R.id.name);
                result.setTag(holder);
            } else {
                result = convertView;
                holder = (SpinnerCityHolder) convertView.getTag();
            }
            holder.name.setText(items.get(position).getCity());

            return result;
        }
    }

    /**
     * Binds views and wires listeners; onCreate calls it before initDefault, so the city bean is
     * assigned only after the watchers and listeners are already attached.
     */
    private void initViews() {
        mSpinnerCities = findViewById(R.id.spinner_cities);
        mSpinnerAccumulation = findViewById(R.id.spinner_accumulation_rate);
        mSpinnerMoreAccumulation = findViewById(R.id.spinner_more_accumulation_rate);
        mSpinnerZiNv = findViewById(R.id.spinner_spinner_zinv);
        mSpinnerYinger = findViewById(R.id.spinner_yinger);
        mSpinnerJiaoyu = findViewById(R.id.spinner_jiaoyu);
        mSpinnerDaikuan = findViewById(R.id.spinner_daikuan);
        mSpinnerZhufang = findViewById(R.id.spinner_zhufang);
        mSpinnerLaoren = findViewById(R.id.spinner_laoren);
        mSocialContainer = findViewById(R.id.social_container);
        mSalaryContainer = findViewById(R.id.monthContainer);
        mEtSocial = findViewById(R.id.et_social);
        mEtAccumulation = findViewById(R.id.et_accumulation);
        mEtDabing = findViewById(R.id.et_dabing);
        mCbSocial = findViewById(R.id.cb_social);
        mCbAccumulation = findViewById(R.id.cb_accumulation);
        mEtSalary = findViewById(R.id.et_loan);
        mTvSocialMinTag = findViewById(R.id.tv_social_min_tag);
        mTvAccumulationMinTag = findViewById(R.id.tv_accumulation_min_tag);
        findViewById(R.id.btn_calculator).setOnClickListener(this);
        mEtSalary.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Refresh the disabled base fields first so they follow the new salary before the
                // bound tags are updated.
                refreshSocialAccumulationEditTextStatus();

                float salary = getSalary();
                // Empty salary reads as -1, so the tags show the lower bound.
                // mCurCitySocialSecurityBean must already be set before any text change reaches
                // here. The tag uses <= while the clamp uses <, but both show min at salary == min.
                if (salary <= mCurCitySocialSecurityBean.getSocial_min()) {
                    mTvSocialMinTag.setText("(下限)");
                } else if (salary < mCurCitySocialSecurityBean.getSocial_max()) {
                    mTvSocialMinTag.setText("");
                } else {
                    mTvSocialMinTag.setText("(上限)");
                }

                if (salary <= mCurCitySocialSecurityBean.getAccumulation_min()) {
                    mTvAccumulationMinTag.setText("(下限)");
                } else if (salary < mCurCitySocialSecurityBean.getAccumulation_max()) {
                    mTvAccumulationMinTag.setText("");
                } else {
                    mTvAccumulationMinTag.setText("(上限)");
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mCbSocial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshSocialEditTextStatus(isChecked);
            }
        });
        mCbAccumulation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshAccumulationEditTextStatus(isChecked);
            }
        });
        // Each spinner gets its string-array adapter, the activity as listener and a tag that
        // onItemSelected switches on.
        bindArrayToSpinner(R.array.accumulation_rate, mSpinnerAccumulation, "accumulation");
        bindArrayToSpinner(R.array.more_accumulation_rate, mSpinnerMoreAccumulation, "more_accumulation");
        bindArrayToSpinner(R.array.zinv, mSpinnerZiNv, "zinv");
        bindArrayToSpinner(R.array.yinger, mSpinnerYinger, "yinger");
        bindArrayToSpinner(R.array.jiaoyu, mSpinnerJiaoyu, "jiaoyu");
        bindArrayToSpinner(R.array.daikuan, mSpinnerDaikuan, "daikuan");
        bindArrayToSpinner(R.array.zhufang, mSpinnerZhufang, "zhufang");
        bindArrayToSpinner(R.array.laoren, mSpinnerLaoren, "laoren");
        // This replaces the listener that bindArrayToSpinner just set. The activity's own
        // onItemSelected never sees this spinner, even though it still carries the "accumulation"
        // tag.
        mSpinnerAccumulation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is stored as the rate itself; refreshCityDefaultAccumulationRate
                // keeps the same rule.
                mSelectAccumulationRate = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mSpinnerMoreAccumulation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mSelectMoreAccumulationRate = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The city spinner has no tag and its own listener, so the activity's onItemSelected never
        // handles it.
        mSpinnerCities.setAdapter(new SpinnerCityAdapter(this, MainCitySocialSecurityManager.getMgr(this).getCitySocialSecurityBeanList()));
        mSpinnerCities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new city replaces the rule bean, clears every input to that city's defaults,
                // and then persists the city name.
                mCurCitySocialSecurityBean = MainCitySocialSecurityManager.getMgr(SalaryCalculatorMainActivity.this).getCitySocialSecurityBeanByIndex(position);
                reset();
                saveCity();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private static final String CITY_PREFS = "city_prefs";
    private static final String CUR_CITY_KEY = "CUR_CITY_KEY";
    /**
     * commit() writes synchronously, so the name is on disk before the call returns.
     */
    private void saveCity() {
        LogUtil.e("saveCity + " + mCurCitySocialSecurityBean.getCity());
        getSharedPreferences(CITY_PREFS, Context.MODE_PRIVATE).edit().putString(CUR_CITY_KEY, mCurCitySocialSecurityBean.getCity()).commit();
    }

    /**
     * Reads the stored city name (empty when none is saved) and asks the manager for the matching
     * bean; initDefault handles a null result.
     */
    private CitySocialSecurityBean loadCityFromLocal() {
        SharedPreferences sp = getSharedPreferences(CITY_PREFS, Context.MODE_PRIVATE);
        LogUtil.e("loadCityFromLocal + " + sp.getString(CUR_CITY_KEY, ""));
        return MainCitySocialSecurityManager.getMgr(this).getCityByName(sp.getString(CUR_CITY_KEY, ""));
    }

    /**
     * Chooses the saved city, or the manager's first city when the lookup gives null, and fills
     * the base fields with that city's minimums.
     */
    private void initDefault() {
        CitySocialSecurityBean bean = loadCityFromLocal();
        if (bean == null) {
            mCurCitySocialSecurityBean = MainCitySocialSecurityManager.getMgr(this).getCitySocialSecurityBeanByIndex(0);
        } else {
            mCurCitySocialSecurityBean = bean;
            // Only a saved city needs the spinner moved; the fallback city is at index 0, which is
            // the spinner's starting position.
            mSpinnerCities.setSelection(MainCitySocialSecurityManager.getMgr(this).getCityIndex(mCurCitySocialSecurityBean));
        }
        mEtSocial.setText(String.valueOf(mCurCitySocialSecurityBean.getSocial_min()));
        mEtAccumulation.setText(String.valueOf(mCurCitySocialSecurityBean.getAccumulation_min()));
        refreshCityDefaultAccumulationRate();
    }

    private void reset() {
        mSelectAccumulationRate = 0.0f;
        mSelectMoreAccumulationRate = 0.0f;
        // Clearing the salary fires the text watcher, so getSalary reads -1 and both bound tags
        // show the lower bound.
        mEtSalary.setText("");
        mEtSocial.setEnabled(false);
        mEtAccumulation.setEnabled(false);
        // Unchecking fires the checkbox listeners only if the box was checked; the explicit
        // refresh below covers the case where it was already unchecked.
        mCbSocial.setChecked(false);
        mCbAccumulation.setChecked(false);
        mSpinnerZiNv.setSelection(0);
        mSpinnerYinger.setSelection(0);
        mSpinnerJiaoyu.setSelection(0);
        mEtDabing.setText("");
        mSpinnerDaikuan.setSelection(0);
        mSpinnerZhufang.setSelection(0);
        mSpinnerLaoren.setSelection(0);
        hasYearSpecial = false;
        mYearSpecialValue = 0.0f;
        // With the salary empty (-1), each disabled base field is clamped to the city's minimum,
        // e.g. a social minimum of 3000 shows "3000.0".
        refreshSocialAccumulationEditTextStatus();
        refreshCityDefaultAccumulationRate();
        resetMoreAccumulationRate();
        // Any earlier result is hidden, because it was computed for the old city.
        findViewById(R.id.calculator_res_container).setVisibility(View.GONE);
    }

    /**
     * Looks up the city's default fund rate text in the accumulation_rate array and selects that
     * entry; the found index also becomes the rate, matching the spinner listener.
     */
    private void refreshCityDefaultAccumulationRate() {
        String def = MainCitySocialSecurityManager.getMgr(this).getAccumulationRateString(mCurCitySocialSecurityBean);
        // indexOf needs an exact string match between the manager's rate text and an array entry.
        int index = Arrays.asList(getResources().getStringArray(R.array.accumulation_rate)).indexOf(def);
        mSpinnerAccumulation.setSelection(index);
        mSelectAccumulationRate = index;
    }

    /**
     * Checking the box lets the user type a base by hand; unchecking re-derives the base from the
     * current salary.
     */
    private void refreshSocialEditTextStatus(boolean isEnable) {
        mEtSocial.setEnabled(isEnable);
        if (!isEnable) {
            refreshEditStatusInternal(getSalary(), mCurCitySocialSecurityBean.getSocial_min(), mCurCitySocialSecurityBean.getSocial_max(), mEtSocial);
        }
    }

    private void refreshAccumulationEditTextStatus(boolean isEnable) {
        mEtAccumulation.setEnabled(isEnable);
        if (!isEnable) {
            refreshEditStatusInternal(getSalary(), mCurCitySocialSecurityBean.getAccumulation_min(), mCurCitySocialSecurityBean.getAccumulation_max(), mEtAccumulation);
        }
    }

    /**
     * Only disabled fields are recomputed, so a base the user typed by hand survives salary edits.
     */
    private void refreshSocialAccumulationEditTextStatus() {
        if (!mEtSocial.isEnabled()) {
            refreshEditStatusInternal(getSalary(), mCurCitySocialSecurityBean.getSocial_min(), mCurCitySocialSecurityBean.getSocial_max(), mEtSocial);
        }
        if (!mEtAccumulation.isEnabled()) {
            refreshEditStatusInternal(getSalary(), mCurCitySocialSecurityBean.getAccumulation_min(), mCurCitySocialSecurityBean.getAccumulation_max(), mEtAccumulation);
        }
    }

    /**
     * Clamps salary into the city's range and writes it into the field: with min 3000 and max
     * 20000, salary 2500 writes "3000.0", 8000 writes "8000.0", and 25000 or exactly 20000 writes
     * "20000.0".
     */
    private void refreshEditStatusInternal(float salary, float min, float max, EditText editText) {
        if (salary < min) {
            editText.setText(String.valueOf(min));
        } else if (salary < max) {
            editText.setText(String.valueOf(salary));
        } else {
            editText.setText(String.valueOf(max));
        }
    }

    private void resetMoreAccumulationRate() {
        mSpinnerMoreAccumulation.setSelection(0);
        mSelectMoreAccumulationRate = 0.0f;
    }

    /**
     * The tag string must match a case in onItemSelected for that spinner to show a deduction
     * toast.
     */
    private void bindArrayToSpinner(int resId, Spinner spinner, String tag) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                resId, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        spinner.setTag(tag);
    }

    /**
     * Guards run in order: city data must be loaded, then a salary must be entered; only then are
     * the keyboard closed and both tables rebuilt.
     */
    private void calculator() {
        if (!MainCitySocialSecurityManager.getMgr(this).isLoaded()) {
            Toast.makeText(this, "资源加载中，请稍等", Toast.LENGTH_SHORT).show();
            return;
        }

        // getSalary returns -1 only for an empty field, so this rejects a missing salary. A zero
        // salary passes.
        if (getSalary() < 0) {
            Toast.makeText(this, "税前工资(月薪)不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // Closing the keyboard before showing the results keeps the result container from being
        // hidden under it.
        KeyboardUtil.close(this, mEtSalary);
        Toast.makeText(this, "小主，您的工资单已呈上", Toast.LENGTH_SHORT).show();
        findViewById(R.id.calculator_res_container).setVisibility(View.VISIBLE);
        calculatorSocial();
        calculatorEveryMonth();
    }

    /**
     * Rebuilds the contribution table from scratch each time: a header row, one row per insurance
     * or fund item, then a total row.
     */
    private void calculatorSocial() {
        mSocialContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        // The header and footer reuse the item layout and set their own labels without the black
        // text color or rate spans that inflateSocialItem applies.
        View headerView = inflater.inflate(R.layout.social_item, mSocialContainer, false);
        TextView headTitleTv = headerView.findViewById(androidx.media.R.id.title);
        TextView headPersonalBaoxianTv = headerView.findViewById(R.id.personal_value);
        TextView headOrgBaoxianTv = headerView.findViewById(R.id.org_value);
        headTitleTv.setText("类别");
        headPersonalBaoxianTv .setText("个人应缴部分");
        headOrgBaoxianTv.setText("单位应缴部分");
        mSocialContainer.addView(headerView);

        inflateSocialItem("养老保险", mCurCitySocialSecurityBean.getPersonal_yanglao(),
                mCurCitySocialSecurityBean.getOrg_yanglao(), getSocialBase());
        inflateSocialItem("医疗保险", mCurCitySocialSecurityBean.getPersonal_yiliao(),
                mCurCitySocialSecurityBean.getOrg_yiliao(), getSocialBase());
        inflateSocialItem("失业保险", mCurCitySocialSecurityBean.getPersonal_shiye(),
                mCurCitySocialSecurityBean.getOrg_shiye(), getSocialBase());
        // Work-injury and maternity insurance have a personal rate of 0, so their personal cell
        // reads "0.00(0.0)".
        inflateSocialItem("工伤保险",   0, mCurCitySocialSecurityBean.getOrg_gongshang(), getSocialBase());
        inflateSocialItem("生育保险",  0, mCurCitySocialSecurityBean.getOrg_shengyu(), getSocialBase());
        // Fund rows use the same selected rate for personal and employer parts, applied to the
        // fund base instead of the social base.
        inflateSocialItem("住房公积金",  mSelectAccumulationRate, mSelectAccumulationRate, getAccumulationBase());
        inflateSocialItem("补充公积金",  mSelectMoreAccumulationRate, mSelectMoreAccumulationRate, getAccumulationBase());

        View footerView = inflater.inflate(R.layout.social_item, mSocialContainer, false);
        TextView footTitleTv = footerView.findViewById(androidx.media.R.id.title);
        TextView footPersonalBaoxianTv = footerView.findViewById(R.id.personal_value);
        TextView footOrgBaoxianTv = footerView.findViewById(R.id.org_value);
        footTitleTv.setText("共计支出");
        // The totals come from RateRuleManager with the same bases and rates as the rows, not from
        // summing the displayed strings.
        footPersonalBaoxianTv.setText(String.format("%.2f",
                RateRuleManager.getMgr().getPersonalSocialSecurity(getSocialBase(), getAccumulationBase(), mCurCitySocialSecurityBean,
                        mSelectAccumulationRate, mSelectMoreAccumulationRate)));
        footOrgBaoxianTv.setText(String.format("%.2f",
                RateRuleManager.getMgr().getOrgSocialSecurity(getSocialBase(), getAccumulationBase(), mCurCitySocialSecurityBean,
                        mSelectAccumulationRate, mSelectMoreAccumulationRate)));

        mSocialContainer.addView(footerView);
    }

    /**
     * Adds one row showing each side's amount as base times rate over 100, with the rate in
     * brackets.
     */
    private void inflateSocialItem(String title, float personalRate, float orgRate, float base) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.social_item, mSocialContainer, false);
        TextView titleTv = view.findViewById(androidx.media.R.id.title);
        TextView personalBaoxianTv = view.findViewById(R.id.personal_value);
        TextView orgBaoxianTv = view.findViewById(R.id.org_value);
        titleTv.setTextColor(Color.BLACK);
        personalBaoxianTv.setTextColor(Color.BLACK);
        orgBaoxianTv.setTextColor(Color.BLACK);
        titleTv.setText(title);

        titleTv.setText(title);
        // With base 5000 and rate 8, the amount is 5000 * 8 / 100 = 400, so the text is
        // "400.00(8.0)".
        CharSequence personalValue = String.format("%.2f(%.1f)", base * personalRate / 100, personalRate);
        SpannableString personalSs = new SpannableString(personalValue);
        ForegroundColorSpan personalSpan = new ForegroundColorSpan(getResources().getColor(com.taotao.ads.R.color.colorAccent));
        // The span runs from the "(" to one past the ")", so only "(8.0)" gets the accent color.
        personalSs.setSpan(personalSpan, personalValue.toString().indexOf("("), personalValue.toString().indexOf(")") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        CharSequence orgValue = String.format("%.2f(%.1f)", base * orgRate / 100, orgRate);
        SpannableString orgSs = new SpannableString(orgValue);
        ForegroundColorSpan orgSpan = new ForegroundColorSpan(getResources().getColor(com.taotao.ads.R.color.colorAccent));
        orgSs.setSpan(orgSpan, orgValue.toString().indexOf("("), orgValue.toString().indexOf(")") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        personalBaoxianTv.setText(personalSs);
        orgBaoxianTv.setText(orgSs);
        mSocialContainer.addView(view);
    }

    /**
     * Builds thirteen rows under a header: rows 1 to 12 hold per-month tax and net pay, and row 13
     * holds yearly totals.
     */
    private void calculatorEveryMonth() {
        mSalaryContainer.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(this);
        View monthHeader = inflater.inflate(R.layout.salary_item_header, mSalaryContainer, false);
        TextView monthHead = monthHeader.findViewById(R.id.month_head);
        TextView taxHead = monthHeader.findViewById(R.id.tax_head);
        TextView salaryHead = monthHeader.findViewById(R.id.salary_head);
        monthHead.setText("月份");
        taxHead.setText("扣除税");
        salaryHead.setText("到手收入");
        mSalaryContainer.addView(monthHeader);
        // Salary, personal contribution and deductions are computed once and shared by all
        // thirteen rows.
        float salary = getSalary();
        float socialWithAccumulation = RateRuleManager.getMgr().getPersonalSocialSecurity(getSocialBase(), getAccumulationBase(), mCurCitySocialSecurityBean,
                mSelectAccumulationRate, mSelectMoreAccumulationRate);
        // getSpecialItem must run before the loop, because it sets mYearSpecialValue, which every
        // row passes on.
        float specialItem = getSpecialItem();
        // i is the month number passed to getTax and getSalary; when i reaches 13 the yearly
        // methods are used instead.
        for (int i = 1; i <= 13; i++) {
            View view = inflater.inflate(R.layout.salary_item, mSalaryContainer, false);
            TextView monthTxt = view.findViewById(R.id.month);
            TextView taxTxt = view.findViewById(R.id.tax);
            TextView salaryTxt = view.findViewById(R.id.salary);
            if (i == 13) {
                monthTxt.setText("累计");

                // 全年累计的扣除税与到手收入
                taxTxt.setText(String.format("%.2f", RateRuleManager.getMgr().getYearTax(salary, socialWithAccumulation, specialItem, mYearSpecialValue)));
                salaryTxt.setText(String.format("%.2f", RateRuleManager.getMgr().getYearSalary(salary, socialWithAccumulation, specialItem, mYearSpecialValue)));
            } else {
                monthTxt.setText(String.format("%d月", i));

                // 每月的扣除税与到手收入
                taxTxt.setText(String.format("%.2f", RateRuleManager.getMgr().getTax(salary, i, socialWithAccumulation, specialItem, mYearSpecialValue)));
                salaryTxt.setText(String.format("%.2f", RateRuleManager.getMgr().getSalary(salary, i, socialWithAccumulation, specialItem, mYearSpecialValue)));
            }
            mSalaryContainer.addView(view);
        }
    }

    /**
     * Sums the monthly deduction of each special-item spinner by reading the parallel *_value
     * array at the spinner's position, so each value array needs at least as many numeric entries
     * as its display array.
     */
    private float getSpecialItem() {
        float value = 0.0f;
        value += Float.parseFloat(getResources().getStringArray(R.array.zinv_value)[mSpinnerZiNv.getSelectedItemPosition()]);
        value += Float.parseFloat(getResources().getStringArray(R.array.yinger_value)[mSpinnerYinger.getSelectedItemPosition()]);
        int jiaoyuPos = mSpinnerJiaoyu.getSelectedItemPosition();
        // Continuing-education positions 2 and 3 set the yearly special value to 3600; any other
        // position clears it.
        if (jiaoyuPos == 3 || jiaoyuPos == 2) {
            hasYearSpecial = true;
            mYearSpecialValue = 3600.0f;
        } else {
            hasYearSpecial = false;
            mYearSpecialValue = 0.0f;
        }
        value += Float.parseFloat(getResources().getStringArray(R.array.jiaoyu_value)[mSpinnerJiaoyu.getSelectedItemPosition()]);
        value += Float.parseFloat(getResources().getStringArray(R.array.daikuan_value)[mSpinnerDaikuan.getSelectedItemPosition()]);
        value += Float.parseFloat(getResources().getStringArray(R.array.zhufang_value)[mSpinnerZhufang.getSelectedItemPosition()]);
        value += Float.parseFloat(getResources().getStringArray(R.array.laoren_value)[mSpinnerLaoren.getSelectedItemPosition()]);
        return value;
    }

    /**
     * The calculate button is the only view that registers this listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_calculator:
                calculator();
                break;
        }
    }

    private float getSocialBase() {
        // An empty field, or any other text that is not a number, counts as base 0.
        return !InputUtil.isNumber(mEtSocial.getText()) ? 0 : Float.parseFloat(mEtSocial.getText().toString());
    }

    /**
     * Same parsing rule as the social base: anything that is not a number gives 0.
     */
    private float getAccumulationBase() {
        return !InputUtil.isNumber(mEtAccumulation.getText()) ? 0 : Float.parseFloat(mEtAccumulation.getText().toString());
    }

    private float getSalary() {
        // -1 marks an empty salary field, or one that is not a number. calculator() and the
        // clamping logic rely on this value.
        return !InputUtil.isNumber(mEtSalary.getText()) ? -1 : Float.parseFloat(mEtSalary.getText().toString());
    }

    /**
     * The toast text is the entry at the same position in the given text array, e.g. "子女教育:"
     * followed by the zinv_txt entry.
     */
    private void alertSpecialItem(String title, int values, int pos) {
        Toast.makeText(this,title + ":" + getResources().getStringArray(values) [pos], Toast.LENGTH_SHORT).show();
    }

    private void onEventSpecialItem(String title, int values, int pos) {

    }

    /**
     * Only the six deduction spinners reach here; the two rate spinners had this listener replaced
     * in initViews.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        LogUtil.e("item tag = "+ parent.getTag() + "id = " + id);
        String tag = (String) parent.getTag();
        // Position 0 is skipped, so reset's setSelection(0) calls and a spinner's first selection
        // show no toast.
        if (!TextUtils.isEmpty(tag) && position != 0) {
            switch (tag) {
                case "zinv":
                    alertSpecialItem("子女教育", R.array.zinv_txt, position);
                    onEventSpecialItem("zinv", R.array.zinv, position);
                    break;

                case "yinger":
                    alertSpecialItem("婴幼儿照护", R.array.yinger_txt, position);
                    onEventSpecialItem("yinger", R.array.yinger, position);
                    break;
                case "jiaoyu":
                    alertSpecialItem("继续教育", R.array.jiaoyu_txt, position);
                    onEventSpecialItem("jiaoyu", R.array.jiaoyu, position);
                    break;
                case "daikuan":
                    alertSpecialItem("贷款利息", R.array.daikuan_txt, position);
                    onEventSpecialItem("daikuan", R.array.daikuan, position);
                    break;
                case "zhufang":
                    alertSpecialItem("住房租金", R.array.zhufang_txt, position);
                    onEventSpecialItem("zhufang", R.array.zhufang, position);
                    break;
                case "laoren":
                    alertSpecialItem("赡养老人", R.array.laoren_txt, position);
                    onEventSpecialItem("laoren", R.array.laoren, position);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
