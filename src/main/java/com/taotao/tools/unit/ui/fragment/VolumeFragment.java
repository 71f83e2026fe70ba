/*
 * Converts one volume from the unit chosen in the spinner to every other unit in R.array.volumes
 * when the button is pressed. The spinner listener stores the position. The click copies the
 * field's text into num and calls convert, which multiplies the value into position 0 with
 * convert2base and then into each other position with convert2OthersFromBase. Each of positions 0
 * to 17 has one multiplier in each direction.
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

public class VolumeFragment extends Fragment {

    /**
     * Inflated once and returned again by later onCreateView calls, so init sets up the listeners
     * only once.
     */
    private View fragmentView;

    private EditText et_convert_num;           // 待转换的值
    private Spinner sp_convert_unit;           // 转换单位
    private TextView tv_convert_result;        // 转换结果
    private Button btn_convert;                // 转换
    private String num;                        // 输入的数
    /**
     * Stays 0 until the spinner reports a choice; it is read only on a click, so results for a new
     * selection appear after the next click.
     */
    private int mSpinnerSelectPosition;        // 选中的单位位置
    private String[] mVolumes;                // 单位数组

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_volume2, container, false);
            init();
        }
        return fragmentView;
    }

    private void init(){
        // The array order must line up with positions 0 to 17 of the two factor methods; the
        // labels and the loop length in convert come from it.
        mVolumes = getResources().getStringArray(R.array.volumes);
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
                // num is refreshed on each click, not while typing.
                num = et_convert_num.getText().toString();
                convert();
            }
        });
    }

    /**
     * -1 is AdapterView's invalid position; when the guard fails, the previous result stays on
     * screen.
     */
    private void convert(){
        if(-1 != mSpinnerSelectPosition && InputUtil.isNumber(num)){
            InputUtil.hideInput(getActivity());
            // Every conversion passes through cubic metres, position 0. Input that is not a
            // number, such as "", is ignored above.
            double base = convert2base(mSpinnerSelectPosition, Double.parseDouble(num));
            StringBuilder builder = new StringBuilder();
            // Example: 2 at position 1 gives a base of 0.002, then 2000 at position 2 and 2000000
            // at position 3; the chosen unit itself is skipped.
            for (int i = 0; i < mVolumes.length; i++) {
                if(mSpinnerSelectPosition == i){
                    continue;
                }
                double others = convert2OthersFromBase(i,base);
                // append(double) uses Double.toString, so values from ten million up or below
                // 0.001 are shown in E notation, such as 1.0E9 for 1 at position 0 converted to
                // position 3.
                builder.append(mVolumes[i]).append(" : ").append(others).append("\n");
            }
            tv_convert_result.setText(builder.toString());
        }
    }

    // 到基本单位
    double convert2base(int position, double num){
        // Positions outside 0 to 17 return 0. Several positions share a factor: 1 and 4 use 0.001,
        // 2 and 6 use 0.000001, and 3 and 9 use 0.000000001, so those pairs convert to each other
        // one to one.
        double result = 0;
        if(position == 0){      // position = 0  立方米 m3
            result = NumUtil.mul(num,1);
        }else if(position == 1){   // position = 1  升 L
            result = NumUtil.mul(num,0.001);
        }else if(position == 2){   // position = 2  立方厘米 cm3
            result = NumUtil.mul(num,0.000001);
        }else if(position == 3){   // position = 3  立方毫米 mm3
            result = NumUtil.mul(num,0.000000001);
        }else if(position == 4){
            result = NumUtil.mul(num,0.001);
        }else if(position == 5){
            result = NumUtil.mul(num,0.0001);
        }else if(position == 6){
            result = NumUtil.mul(num,0.000001);
        }else if(position == 7){
            result = NumUtil.mul(num,0.00001);
        }else if(position == 8){   // position = 8 百升
            result = NumUtil.mul(num,0.1);
        }else if(position == 9){   // position = 9 微升 uL
            result = NumUtil.mul(num,0.000000001);
        }else if(position == 10){   // position = 10 立方英尺
            // From here to position 17 the factors are rounded decimals, not powers of ten, so
            // each must stay near the reciprocal of the factor at the same position in
            // convert2OthersFromBase, such as 0.0283168 here against 35.3147248 there.
            result = NumUtil.mul(num,0.0283168);
        }else if(position == 11){   // position = 11 立方英寸
            result = NumUtil.mul(num,0.0000164);
        }else if(position == 12){   // position = 12 立方码
            result = NumUtil.mul(num,0.7645536);
        }else if(position == 13){   // position = 13 亩英尺
            result = NumUtil.mul(num,1233.4818375);
        }else if(position == 14){   // position = 14 加仑
            result = NumUtil.mul(num,0.0045461);
        }else if(position == 15){   // position = 15 美制加仑
            result = NumUtil.mul(num,0.0037854);
        }else if(position == 16){
            result = NumUtil.mul(num,0.00002840);
        }else if(position == 17){
            result = NumUtil.mul(num,0.0000296);
        }
        return result;
    }
    // 从基准单位到其他单位
    double convert2OthersFromBase(int position, double num){
        // Each factor is the reciprocal of the convert2base factor at the same position, such as
        // 1000 for 0.001, 10000 for 0.0001 and 10 for 0.1; unknown positions give 0.
        double result = 0;
        if(position == 0){      // position = 0  立方米 m3
            result = NumUtil.mul(num,1);
        }else if(position == 1){   // position = 1  升 L
            result = NumUtil.mul(num,1000);
        }else if(position == 2){   // position = 2  立方厘米 cm3
            result = NumUtil.mul(num,1000000);
        }else if(position == 3){   // position = 3  立方毫米 mm3
            result = NumUtil.mul(num,1000000000);
        }else if(position == 4){
            result = NumUtil.mul(num,1000);
        }else if(position == 5){
            result = NumUtil.mul(num,10000);
        }else if(position == 6){
            result = NumUtil.mul(num,1000000);
        }else if(position == 7){
            result = NumUtil.mul(num,100000);
        }else if(position == 8){   // position = 8 百升
            result = NumUtil.mul(num,10);
        }else if(position == 9){   // position = 9 微升 uL
            result = NumUtil.mul(num,1000000000);
        }else if(position == 10){   // position = 10 立方英尺
            // From here to position 17 the multipliers are rounded decimals, so output for these
            // units is exact only to about the digits given.
            result = NumUtil.mul(num,35.3147248);
        }else if(position == 11){   // position = 11 立方英寸
            result = NumUtil.mul(num,61023.8445022);
        }else if(position == 12){   // position = 12 立方码
            result = NumUtil.mul(num,1.3079528);
        }else if(position == 13){   // position = 13 亩英尺
            result = NumUtil.mul(num,0.0008107);
        }else if(position == 14){   // position = 14 加仑
            result = NumUtil.mul(num,219.9691573);
        }else if(position == 15){   // position = 15 美制加仑
            result = NumUtil.mul(num,264.1720524);
        }else if(position == 16){
            result = NumUtil.mul(num,35198.873636);
        }else if(position == 17){
            result = NumUtil.mul(num,33818.0588434);
        }
        return result;
    }
}
