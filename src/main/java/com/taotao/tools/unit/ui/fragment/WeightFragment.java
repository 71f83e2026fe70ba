/*
 * Converts a typed weight from the unit chosen in the spinner to each other unit when the button
 * is pressed. It goes through kilograms: the amount times the chosen unit's kilograms, then
 * divided by each other unit's kilograms, with NumUtil doing the decimal arithmetic. The spinner
 * listener only records the position that convert reads later.
 */
package com.taotao.tools.unit.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taotao.calculator.R;
import com.taotao.tools.unit.utils.NumUtil;
import com.taotao.tools.unit.utils.UnitCopyHelper;
import com.taotao.tools.utils.InputUtil;

/**
 * 重量
 */
public class WeightFragment extends Fragment {

    /**
     * Kilograms in one unit, index i for R.array.weights[i]: 千克, 克, 毫克, 吨, 克拉, 磅, 盎司,
     * 英石, 担, 斤, 两, 钱.
     */
    private static final double[] KG_PER_UNIT = {1, 0.001, 0.000001, 1000, 0.0002, 0.45359237,
            0.028349523125, 6.35029318, 50, 0.5, 0.05, 0.005};

    private View fragmentView;
    private EditText et_convert_num;
    private TextView tv_convert_result;
    /**
     * Index into both mWeights and KG_PER_UNIT; 0 until the spinner reports a selection.
     */
    private int mSpinnerSelectPosition;
    private String[] mWeights;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated and wired once, then reused, like the sibling converters.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_weight2, container, false);
            init();
        }
        return fragmentView;
    }

    private void init() {
        // Entry i of this array must name the unit whose kilograms are KG_PER_UNIT[i].
        mWeights = getResources().getStringArray(R.array.weights);
        et_convert_num = fragmentView.findViewById(R.id.et_convert_num);
        tv_convert_result = fragmentView.findViewById(R.id.tv_convert_result);
        // A long press copies the result text.
        UnitCopyHelper.bindCopyOnLongClick(getContext(), tv_convert_result);
        Spinner sp_convert_unit = fragmentView.findViewById(R.id.sp_convert_unit);
        sp_convert_unit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mSpinnerSelectPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        fragmentView.findViewById(R.id.btn_convert).setOnClickListener(v -> convert(et_convert_num.getText().toString()));
    }

    /**
     * Lists the typed weight in every other unit as "name : value"; input that is not a number
     * does nothing.
     */
    private void convert(String num) {
        if (!InputUtil.isNumber(num)) {
            return;
        }
        InputUtil.hideInput(getActivity());
        // Example: 2 with 斤 (index 9) gives 2 × 0.5 = 1 kg, which is listed as 1000.0 for 克 and
        // 20.0 for 两.
        double base = NumUtil.mul(Double.parseDouble(num), KG_PER_UNIT[mSpinnerSelectPosition]);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mWeights.length; i++) {
            // The chosen unit is left out, so the list has one line fewer than the array.
            if (i != mSpinnerSelectPosition) {
                sb.append(mWeights[i]).append(" : ").append(NumUtil.div(base, KG_PER_UNIT[i])).append("\n");
            }
        }
        // Each conversion replaces the previous result; input that is not a number returns earlier
        // and leaves it.
        tv_convert_result.setText(sb.toString());
    }
}
