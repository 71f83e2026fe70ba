/*
 * Converts one number from a chosen storage unit to every other unit in R.array.storages when the
 * button is pressed. The spinner listener only records the chosen position. The click reads the
 * text into num and calls convert, which scales the value to the unit at position 3 (factor 1)
 * with convert2base, then from there to each other position with convert2OthersFromBase. Positions
 * 0 to 7 are handled, and every factor is a power of two.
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

public class StorageFragment extends Fragment {

    /**
     * Inflated once and returned again by later onCreateView calls, so init runs only once.
     */
    private View fragmentView;

    private EditText et_convert_num;           // 待转换的值
    private Spinner sp_convert_unit;           // 转换单位
    private TextView tv_convert_result;        // 转换结果
    private Button btn_convert;                // 转换
    private String num;                        // 输入的数
    /**
     * Holds 0, the first entry, until onItemSelected reports a choice; a new selection does not
     * rerun the conversion and is used only on the next click.
     */
    private int mSpinnerSelectPosition;        // 选中的单位位置
    private String[] mStorages;                // 单位数组

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_storage2, container, false);
            init();
        }
        return fragmentView;
    }

    private void init(){
        // The array order must match the positions in convert2base and convert2OthersFromBase; it
        // also supplies the labels and the loop length in convert.
        mStorages = getResources().getStringArray(R.array.storages);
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
                // The text is read only on a click, so num holds what the field contained when the
                // button was last pressed.
                num = et_convert_num.getText().toString();
                convert();
            }
        });
    }

    /**
     * The -1 check rejects AdapterView's invalid position; the chosen unit itself is left out of
     * the result list.
     */
    private void convert(){
        // Input that is not a number, such as "" or ".", does nothing.
        if(-1 != mSpinnerSelectPosition && InputUtil.isNumber(num)){
            InputUtil.hideInput(getActivity());
            // Example: 2 at position 4 gives a base of 2048 from NumUtil.mul(2, 1024).
            double base = convert2base(mSpinnerSelectPosition, Double.parseDouble(num));
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < mStorages.length; i++) {
                if(mSpinnerSelectPosition == i){
                    continue;
                }
                // Continuing the example, position 2 gets 2048 × 1024 = 2097152 and position 5
                // gets 2048 / 1048576 = 0.001953125.
                double others = convert2OthersFromBase(i,base);
                // append(double) uses Double.toString, so whole numbers show a trailing .0 and
                // values below 0.001 or from ten million up appear in E notation.
                builder.append(mStorages[i]).append(" : ").append(others).append("\n");
            }
            tv_convert_result.setText(builder.toString());
        }
    }

    // 到基本单位
    double convert2base(int position, double num){
        // Positions outside 0 to 7 leave the result at 0. Each factor is 1024 raised to the unit's
        // distance from position 3, except position 0, where 8388608 is 1024 × 1024 × 8.
        double result = 0;
        if(position == 0){
            result = NumUtil.div(num,8388608);
        }else if(position == 1){
            result = NumUtil.div(num,1048576);
        }else if(position == 2){
            result = NumUtil.div(num,1024);
        }else if(position == 3){
            result = NumUtil.div(num,1);
        }else if(position == 4){
            result = NumUtil.mul(num,1024);
        }else if(position == 5){
            result = NumUtil.mul(num,1048576);
        }else if(position == 6){
            result = NumUtil.mul(num,1073741824);
        }else if(position == 7){
            result = NumUtil.mul(num,1099511627776.0);
        }
        return result;
    }
    // 从基准单位到其他单位
    double convert2OthersFromBase(int position, double num){
        // Each branch undoes the matching branch of convert2base, so a factor changed there must
        // change here at the same position; unknown positions give 0.
        double result = 0;
        if(position == 0){
            result = NumUtil.mul(num,8388608);
        }else if(position == 1){
            result = NumUtil.mul(num,1048576);
        }else if(position == 2){
            result = NumUtil.mul(num,1024);
        }else if(position == 3){
            result = NumUtil.div(num,1);
        }else if(position == 4){
            result = NumUtil.div(num,1024);
        }else if(position == 5){
            result = NumUtil.div(num,1048576);
        }else if(position == 6){
            result = NumUtil.div(num,1073741824);
        }else if(position == 7){
            result = NumUtil.div(num,1099511627776.0);
        }
        return result;
    }
}
