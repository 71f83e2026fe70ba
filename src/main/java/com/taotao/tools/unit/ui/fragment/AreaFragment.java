/*
 * Converts a typed area from the unit picked in a spinner into every other unit listed in
 * R.array.areas, and shows the list in a text view that copies on a long click. A button click
 * reads the input into num and calls convert. convert scales the value to square metres with
 * convert2base, then out of square metres with convert2OthersFromBase for each other index.
 * Spinner positions, array entries and both if-chains share one index order. The view is inflated
 * once and kept, so listeners and typed text survive repeated onCreateView calls.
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
 * 面积转换
 */
public class AreaFragment extends Fragment {
    /**
     * Cached root, which is non-null after the first onCreateView, so later calls skip inflating
     * and init.
     */
    private View fragmentView;
    private EditText et_convert_num;
    private Spinner sp_convert_unit;
    private TextView tv_convert_result;
    private Button btn_convert;
    private String[] mAreas;
    /**
     * Index of the chosen unit in mAreas, set only by the spinner listener, and it starts at 0.
     */
    private int mSpinnerSelectPosition;
    /**
     * Input text captured on each button click, just before convert runs.
     */
    private String num;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning the same view when it is asked for again, for example after the pager detaches
        // and reattaches the fragment, avoids a second inflate and a second set of listeners.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_area2, container, false);
            init();
        }
        return fragmentView;
    }

    private void init() {
        // Entry order must match the indices in both conversion chains, and an entry past index 17
        // would be listed with a value of 0.
        mAreas = getResources().getStringArray(R.array.areas);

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
            public void onClick(View v) {
                num = et_convert_num.getText().toString();
                convert();
            }
        });
    }

    private void convert() {
        // Bad input leaves the earlier result on screen and the keyboard open.
        if (mSpinnerSelectPosition == -1 || !InputUtil.isNumber(num)) {
            return;
        }
        InputUtil.hideInput(getActivity());
        double base = convert2base(mSpinnerSelectPosition, Double.parseDouble(num));
        StringBuilder sb = new StringBuilder();
        // The selected unit is skipped, so the output has mAreas.length - 1 lines. Each value is
        // appended through Double.toString, which switches to E notation below 0.001 or from 10
        // million up.
        for (int i = 0; i < mAreas.length; i++) {
            if (mSpinnerSelectPosition == i) {
                continue;
            }
            double converted = convert2OthersFromBase(i, base);
            sb.append(mAreas[i]).append(" : ").append(converted).append("\n");
        }
        tv_convert_result.setText(sb.toString());
    }

    // 将传入的单位统一转为平方米，便于换算
    double convert2base(int from, double value) {
        // Stays 0 for an index outside 0 to 17. Example: 3 at index 14 gives 3 × 666.6666667,
        // about 2000 square metres.
        double result = 0;
        if (from == 0) {
            result = NumUtil.mul(value, 1000000);
        } else if (from == 1) {
            result = NumUtil.mul(value, 10000);
        } else if (from == 2) {
            result = NumUtil.mul(value, 100);
        } else if (from == 3) {
            // Index 3 is the base unit itself, with factor 1.
            result = NumUtil.mul(value, 1);
        } else if (from == 4) {
            result = NumUtil.mul(value, 0.01);
        } else if (from == 5) {
            result = NumUtil.mul(value, 0.0001);
        } else if (from == 6) {
            result = NumUtil.mul(value, 0.000001);
        } else if (from == 7) { // 英亩
            result = NumUtil.mul(value, 4046.8564224);
        } else if (from == 8) { // 平方英里
            result = NumUtil.mul(value, 2589988.110336);
        } else if (from == 9) { // 平方码
            result = NumUtil.mul(value, 0.8361274);
        } else if (from == 10) { // 平方英尺
            result = NumUtil.mul(value, 0.092903);
        } else if (from == 11) { // 平方英寸
            result = NumUtil.mul(value, 0.0006452);
        } else if (from == 12) {
            result = NumUtil.mul(value, 25.2928526);
        } else if (from == 13) { // 顷
            result = NumUtil.mul(value, 66666.6666667);
        } else if (from == 14) { // 亩
            result = NumUtil.mul(value, 666.6666667);
        } else if (from == 15) { // 分
            result = NumUtil.mul(value, 66.6666667);
        } else if (from == 16) {
            result = NumUtil.mul(value, 0.1111111);
        } else if (from == 17) {
            result = NumUtil.mul(value, 0.0011111);
        }
        return result;
    }

    /**
     * Converts back out of square metres using the reciprocal of each convert2base factor, rounded
     * in places, so a round trip can drift in its last digits. Example: 2000 square metres to
     * index 14 is 2000 × 0.0015 = 3, and to index 7 it is about 0.4942.
     */
    double convert2OthersFromBase(int to, double value) {
        double result = 0;
        if (to == 0) {
            result = NumUtil.mul(value, 0.000001);
        } else if (to == 1) {
            result = NumUtil.mul(value, 0.0001);
        } else if (to == 2) {
            result = NumUtil.mul(value, 0.01);
        } else if (to == 3) {
            result = NumUtil.mul(value, 1);
        } else if (to == 4) {
            result = NumUtil.mul(value, 100);
        } else if (to == 5) {
            result = NumUtil.mul(value, 10000);
        } else if (to == 6) {
            result = NumUtil.mul(value, 1000000);
        } else if (to == 7) { // 英亩
            result = NumUtil.mul(value, 0.0002471);
        } else if (to == 8) { // 平方英里
            result = NumUtil.mul(value, 0.0000003861);
        } else if (to == 9) { // 平方码
            result = NumUtil.mul(value, 1.19599);
        } else if (to == 10) { // 平方英尺
            result = NumUtil.mul(value, 10.7639104);
        } else if (to == 11) { // 平方英寸
            result = NumUtil.mul(value, 1550.0031);
        } else if (to == 12) {
            result = NumUtil.mul(value, 0.0395369);
        } else if (to == 13) { // 顷
            result = NumUtil.mul(value, 0.000015);
        } else if (to == 14) { // 亩
            result = NumUtil.mul(value, 0.0015);
        } else if (to == 15) { // 分
            result = NumUtil.mul(value, 0.015);
        } else if (to == 16) {
            result = NumUtil.mul(value, 9);
        } else if (to == 17) {
            result = NumUtil.mul(value, 900);
        }
        return result;
    }
}
