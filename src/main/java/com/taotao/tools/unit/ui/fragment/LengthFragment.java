/*
 * Converts a typed length from the unit picked in a spinner into every other unit in
 * R.array.lengths, and shows one line per unit in a text view that copies on a long click. A
 * button click stores the input text in num and calls convert. convert turns the value into metres
 * with convert2base, then into each other unit with convert2OthersFromBase. The spinner, the
 * string array and both if-chains share one index order from 0 to 22. The inflated view is cached,
 * so initView runs once, and typed text and listeners stay across repeated onCreateView calls.
 */
package com.taotao.tools.unit.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.taotao.calculator.R;
import com.taotao.tools.utils.InputUtil;
import com.taotao.tools.unit.utils.NumUtil;
import com.taotao.tools.unit.utils.UnitCopyHelper;

/**
 * 长度
 */
public class LengthFragment extends Fragment {
    /**
     * Cached root view, null only before the first onCreateView.
     */
    private View fragmentView;
    private EditText et_convert_num;
    private Spinner sp_convert_unit;
    private TextView tv_convert_result;
    private Button btn_convert;
    /**
     * Holds -1 until the spinner listener reports a selection, and convert does nothing while it
     * stays -1.
     */
    private int mSpinnerSelectPosition = -1;
    /**
     * Input text captured at click time, and convert reads this copy rather than the EditText.
     */
    private String num;
    private String[] mLengths;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning the same view when it is asked for again, for example after the pager detaches
        // and reattaches the fragment, keeps a single set of listeners and the typed value.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_length2, container, false);
            initView();
        }
        return fragmentView;
    }

    private void initView() {
        // 长度单位
        mLengths = getResources().getStringArray(R.array.lengths);

        et_convert_num = fragmentView.findViewById(R.id.et_convert_num);
        sp_convert_unit = fragmentView.findViewById(R.id.sp_convert_unit);
        tv_convert_result = fragmentView.findViewById(R.id.tv_convert_result);
        UnitCopyHelper.bindCopyOnLongClick(getContext(), tv_convert_result);
        sp_convert_unit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mSpinnerSelectPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        btn_convert = fragmentView.findViewById(R.id.btn_convert);
        btn_convert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                num = et_convert_num.getText().toString();
                convert();
            }
        });
    }

    /**
     * Lists the typed length in every unit of mLengths except the selected one. Input that is not
     * a number, empty included, returns before the keyboard is hidden.
     */
    private void convert() {
        // Bad or missing input returns early, and the old result stays shown.
        if (mSpinnerSelectPosition == -1 || !InputUtil.isNumber(num)) {
            return;
        }
        InputUtil.hideInput(getActivity());
        // Example: 1 at index 11 becomes 1609.344 metres. The loop then gives about 5280 for index
        // 9 and 1.609344 for index 0.
        double base = convert2base(mSpinnerSelectPosition, Double.parseDouble(num));
        StringBuilder sb = new StringBuilder();
        // Every unit except the selected one is listed, so there are mLengths.length - 1 lines.
        // Double.toString writes very large or very small values in E notation, so 1 at index 0
        // gives 1.0E15 on the index 7 line.
        int length = mLengths.length;
        for (int i = 0; i < length; i++) {
            if (mSpinnerSelectPosition == i) {
                continue;
            }
            double converted = convert2OthersFromBase(i, base);
            sb.append(mLengths[i]).append(" : ").append(converted).append("\n");
        }
        tv_convert_result.setText(sb.toString());
    }

    // 将传入的单位统一转为米，便于换算
    double convert2base(int from, double value) {
        // Stays 0 for an index outside 0 to 22, so an extra entry in R.array.lengths would print
        // 0. Indices 0 and 15 both use 1000. Indices 17 to 22 use 10/3 scaled down by tens and
        // rounded to seven decimal places, so 3 at index 18 gives 0.9999999.
        double result = 0;
        if (from == 0) {// 千米
            result = NumUtil.mul(value, 1000.0);
        } else if (from == 1) {// 米
            result = NumUtil.mul(value, 1.0);
        } else if (from == 2) {// 分米
            result = NumUtil.mul(value, 0.1);
        } else if (from == 3) {// 厘米
            result = NumUtil.mul(value, 0.01);
        } else if (from == 4) {// 毫米
            result = NumUtil.mul(value, 0.001);
        } else if (from == 5) {// 微米
            result = NumUtil.mul(value, 0.000001);
        } else if (from == 6) {// 纳米
            result = NumUtil.mul(value, 0.000000001);
        } else if (from == 7) {// 皮米
            result = NumUtil.mul(value, 0.000000000001);
        } else if (from == 8) { // 英寸
            result = NumUtil.mul(value, 0.0254);
        } else if (from == 9) { // 英尺
            result = NumUtil.mul(value, 0.3048);
        } else if (from == 10) { // 码
            result = NumUtil.mul(value, 0.9144);
        } else if (from == 11) { // 英里
            result = NumUtil.mul(value, 1609.344);
        } else if (from == 12) { // 海里
            result = NumUtil.mul(value, 1852);
        } else if (from == 13) {
            result = NumUtil.mul(value, 1.8288);
        } else if (from == 14) {
            result = NumUtil.mul(value, 201.168);
        } else if (from == 15) { // 公里
            result = NumUtil.mul(value, 1000);
        } else if (from == 16) { // 里
            result = NumUtil.mul(value, 500);
        } else if (from == 17) { // 丈
            result = NumUtil.mul(value, 3.3333333);
        } else if (from == 18) { // 尺
            result = NumUtil.mul(value, 0.3333333);
        } else if (from == 19) { // 寸
            result = NumUtil.mul(value, 0.0333333);
        } else if (from == 20) { // 分
            result = NumUtil.mul(value, 0.0033333);
        } else if (from == 21) { // 厘
            result = NumUtil.mul(value, 0.0003333);
        } else if (from == 22) { // 毫
            result = NumUtil.mul(value, 0.0000333);
        }
        return result;
    }

    // 从米转到其他单位
    double convert2OthersFromBase(int to, double value) {
        // Each factor is the reciprocal of the matching convert2base factor, rounded in places, so
        // a round trip may drift in the last digits. For example, 0.9999999 metres back to index
        // 18 gives 2.9999997.
        double result = 0;
        if (to == 0) {// 千米
            result = NumUtil.mul(value, 0.001);
        } else if (to == 1) {// 米
            result = NumUtil.mul(value, 1.0);
        } else if (to == 2) {// 分米
            result = NumUtil.mul(value, 10);
        } else if (to == 3) {// 厘米
            result = NumUtil.mul(value, 100);
        } else if (to == 4) {// 毫米
            result = NumUtil.mul(value, 1000);
        } else if (to == 5) {// 微米
            result = NumUtil.mul(value, 1000000);
        } else if (to == 6) {// 纳米
            // The int literal 1000000000 is within int range, so it is exact before being widened
            // to double.
            result = NumUtil.mul(value, 1000000000);
        } else if (to == 7) {// 皮米
            result = NumUtil.mul(value, 1000000000000.0);
        } else if (to == 8) { // 英寸
            result = NumUtil.mul(value, 39.3700787);
        } else if (to == 9) { // 英尺
            result = NumUtil.mul(value, 3.2808399);
        } else if (to == 10) { // 码
            result = NumUtil.mul(value, 1.0936133);
        } else if (to == 11) { // 英里
            result = NumUtil.mul(value, 0.0006214);
        } else if (to == 12) { // 海里
            result = NumUtil.mul(value, 0.00054);
        } else if (to == 13) {
            result = NumUtil.mul(value, 0.5468066);
        } else if (to == 14) {
            result = NumUtil.mul(value, 0.004971);
        } else if (to == 15) { // 公里
            result = NumUtil.mul(value, 0.001);
        } else if (to == 16) { // 里
            result = NumUtil.mul(value, 0.002);
        } else if (to == 17) { // 丈
            result = NumUtil.mul(value, 0.3);
        } else if (to == 18) { // 尺
            result = NumUtil.mul(value, 3);
        } else if (to == 19) { // 寸
            result = NumUtil.mul(value, 30);
        } else if (to == 20) { // 分
            result = NumUtil.mul(value, 300);
        } else if (to == 21) { // 厘
            result = NumUtil.mul(value, 3000);
        } else if (to == 22) { // 毫
            result = NumUtil.mul(value, 30000);
        }
        return result;
    }
}
