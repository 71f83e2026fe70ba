/*
 * Converts one temperature from the unit chosen in the spinner to the other units in
 * R.array.temperatures when the button is pressed. The spinner listener stores the position. The
 * click copies the text into num and calls convert, which maps the value to position 0 with
 * convert2base and then to each other position with convert2OthersFromBase. Only positions 0 to 4
 * have formulas.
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

import androidx.fragment.app.Fragment;

import com.taotao.calculator.R;
import com.taotao.tools.utils.InputUtil;
import com.taotao.tools.unit.utils.NumUtil;
import com.taotao.tools.unit.utils.UnitCopyHelper;

public class TemperatureFragment extends Fragment {

    /**
     * Inflated once; later onCreateView calls return it, so init does not run again.
     */
    private View fragmentView;

    private EditText et_convert_num;           // 待转换的值
    private Spinner sp_convert_unit;           // 转换单位
    private TextView tv_convert_result;        // 转换结果
    private Button btn_convert;                // 转换
    private String num;                        // 输入的数
    /**
     * Holds 0, the first entry, until the spinner reports a selection; a new selection takes
     * effect only on the next click.
     */
    private int mSpinnerSelectPosition;        // 选中的单位位置
    private String[] mTemperatures;                // 单位数组

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_temperature2, container, false);
            init();
        }
        return fragmentView;
    }

    private void init(){
        // The array order has to match positions 0 to 4 of the two formula methods, and its length
        // sets how many lines convert prints.
        mTemperatures = getResources().getStringArray(R.array.temperatures);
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

    private void convert(){
        // -1 is AdapterView's invalid position; when this guard fails, pressing the button leaves
        // the screen unchanged.
        if(-1 != mSpinnerSelectPosition && InputUtil.isNumber(num)){
            InputUtil.hideInput(getActivity());
            // Every conversion passes through Celsius: the input goes to position 0 first, then
            // out to each other unit. Input that is not a number, such as "-", is ignored above.
            double base = convert2base(mSpinnerSelectPosition, Double.parseDouble(num));
            StringBuilder builder = new StringBuilder();
            // The selected unit is skipped, so the list has one line fewer than the array.
            for (int i = 0; i < mTemperatures.length; i++) {
                if(mSpinnerSelectPosition == i){
                    continue;
                }
                double others = convert2OthersFromBase(i,base);
                // Example: 100 at position 0 yields about 212, 373.15, 671.67 and 80 for positions
                // 1 to 4.
                builder.append(mTemperatures[i]).append(" : ").append(others).append("\n");
            }
            tv_convert_result.setText(builder.toString());
        }
    }

    // 到基本单位
    double convert2base(int position, double num){
        // A position outside 0 to 4 returns 0, which the caller then treats as 0 at position 0.
        double result = 0;
        if(position == 0){      // position = 0  摄氏度
            result = NumUtil.mul(num,1);
        }else if(position == 1){   // position = 1  华氏度
            // 0.5555556 and 17.7777778 are 5/9 and 32 × 5/9 rounded to seven places, so results
            // carry that rounding.
            result = NumUtil.plus(num*0.5555556,-17.7777778);
        }else if(position == 2){   // position = 2  开氏度
            result = NumUtil.plus(num,-273.15);
        }else if(position == 3){   // position = 3 兰氏度
            // num is a double, so num*5 is computed first in floating point and 5/9 never becomes
            // integer division; writing 5/9*num instead would multiply by 0.
            result = NumUtil.plus(num*5/9,-273.15);
        }else if(position == 4){   // position = 4 列氏度
            result = NumUtil.mul(num,1.25);
        }
        return result;
    }
    // 从基准单位到其他单位
    double convert2OthersFromBase(int position, double num){
        // Inverse of convert2base at each position; a formula changed in one method needs its
        // inverse changed in the other. Unknown positions give 0.
        double result = 0;
        if(position == 0){      // position = 0  摄氏度
            result = NumUtil.mul(num,1);
        }else if(position == 1){   // position = 1  华氏度
            result = NumUtil.plus(num*1.8,32);
        }else if(position == 2){   // position = 2  开氏度
            result = NumUtil.plus(num,273.15);
        }else if(position == 3){   // position = 3 兰氏度
            result = NumUtil.plus(num*1.8,491.67);
        }else if(position == 4){   // position = 4 列氏度
            result = NumUtil.mul(num,0.8);
        }
        return result;
    }
}
