/*
 * Keeps four text fields showing one integer in bases 2, 8, 10 and 16 in step with each other.
 * Each field has its own TextWatcher that, after any edit, calls onChanged with the field's base
 * and its new text. onChanged detaches all four watchers, rewrites the other three fields through
 * NumConverUtil.baseNumConver, then attaches the watchers again. The view and the watchers are
 * built once, on the first onCreateView, and kept in fields so later calls reuse them.
 */
package com.taotao.tools.unit.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.taotao.calculator.R;
import com.taotao.tools.unit.utils.NumConverUtil;
import com.taotao.tools.unit.utils.UnitCopyHelper;
import com.taotao.tools.salarycalculator.utils.LogUtil;

/**
 * 数字转换
 */
public class NumberFragment extends Fragment {

    @interface TYPE {}
    /**
     * 二进制
     */
    private static final int TYPE_2 = 2;

    /**
     * 八进制
     */
    private static final int TYPE_8 = 8;

    /**
     * 十进制
     */
    private static final int TYPE_10 = 10;

    /**
     * 十六进制
     */
    private static final int TYPE_16 = 16;

    /**
     * Inflated once and kept for the fragment's life; later onCreateView calls return this same
     * instance instead of inflating again, so init and its listeners run only once.
     */
    private View fragmentView;

    /**
     * One field per base; each one is both an input to onChanged and an output of it.
     */
    private EditText et_2;
    private EditText et_8;
    private EditText et_10;
    private EditText et_16;

    /**
     * Kept in fields rather than created inline, so removeTextWatcher can detach exactly these
     * instances and addTextWatcher can reattach them.
     */
    private TextWatcher tw2;
    private TextWatcher tw8;
    private TextWatcher tw10;
    private TextWatcher tw16;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A null fragmentView marks the first call; init must run after inflation because it looks
        // the fields up in the inflated view.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_number, container, false);
            init();
        }
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void init(){
        et_2 = fragmentView.findViewById(R.id.et_2);
        et_8 = fragmentView.findViewById(R.id.et_8);
        et_10 = fragmentView.findViewById(R.id.et_10);
        // Only the decimal field is bound for long-click copy; the binary, octal and hexadecimal
        // fields are not.
        UnitCopyHelper.bindCopyOnLongClick(getContext(), et_10);
        et_16 = fragmentView.findViewById(R.id.et_16);
        // The four watchers differ only in the base constant they pass; each acts in
        // afterTextChanged, when the field already holds the finished text.
        tw2 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // For example, typing 101 here calls onChanged(2, "101"), which fills the octal,
                // decimal and hexadecimal fields from that string.
                onChanged(TYPE_2, str);
            }
        };

        et_2.addTextChangedListener(tw2);

        tw8 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                onChanged(TYPE_8, str);
            }
        };

        et_8.addTextChangedListener(tw8);

        tw10 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                onChanged(TYPE_10, str);
            }
        };

        et_10.addTextChangedListener(tw10);

        tw16 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                onChanged(TYPE_16, str);
            }
        };

        et_16.addTextChangedListener(tw16);

    }

    /**
     * type names the base of str and selects which three fields are rewritten; the field that was
     * edited is not written again.
     */
    public void onChanged(int type, String str){
        LogUtil.d("type:" + type + ",str:" + str);
        // setText fires a field's TextWatcher, so without detaching first, writing one field would
        // call onChanged for that field, which would rewrite the others and recurse without end.
        removeTextWatcher();
        // Emptying any one field clears all four, since there is no value left to convert.
        if(TextUtils.isEmpty(str)){
            et_2.setText("");
            et_8.setText("");
            et_10.setText("");
            et_16.setText("");
        }else{
            // The constants equal the radices, so they go straight to baseNumConver as source and
            // target base; a type matching none of the four branches rewrites no field.
            if(TYPE_2 == type){
                et_8.setText(NumConverUtil.baseNumConver(str, TYPE_2, TYPE_8));
                et_10.setText(NumConverUtil.baseNumConver(str, TYPE_2, TYPE_10));
                et_16.setText(NumConverUtil.baseNumConver(str, TYPE_2, TYPE_16));
            }else if(TYPE_8 == type){
                et_2.setText(NumConverUtil.baseNumConver(str, TYPE_8, TYPE_2));
                et_10.setText(NumConverUtil.baseNumConver(str, TYPE_8, TYPE_10));
                et_16.setText(NumConverUtil.baseNumConver(str, TYPE_8, TYPE_16));
            }else if(TYPE_10 == type){
                et_2.setText(NumConverUtil.baseNumConver(str, TYPE_10, TYPE_2));
                et_8.setText(NumConverUtil.baseNumConver(str, TYPE_10, TYPE_8));
                et_16.setText(NumConverUtil.baseNumConver(str, TYPE_10, TYPE_16));
            }else if(TYPE_16 == type){
                et_2.setText(NumConverUtil.baseNumConver(str, TYPE_16, TYPE_2));
                et_8.setText(NumConverUtil.baseNumConver(str, TYPE_16, TYPE_8));
                et_10.setText(NumConverUtil.baseNumConver(str, TYPE_16, TYPE_10));
            }
        }
        // Must follow every removeTextWatcher; the watchers are off only while this method writes.
        addTextWatcher();
    }

    /**
     * Paired with addTextWatcher; calling addTextWatcher without this first would add each watcher
     * a second time, so every edit would run onChanged twice.
     */
    void removeTextWatcher(){
        et_2.removeTextChangedListener(tw2);
        et_8.removeTextChangedListener(tw8);
        et_16.removeTextChangedListener(tw16);
        et_10.removeTextChangedListener(tw10);
    }

    /**
     * The order of reattachment does not matter, because no text changes between these calls.
     */
    void addTextWatcher(){
        et_2.addTextChangedListener(tw2);
        et_8.addTextChangedListener(tw8);
        et_16.addTextChangedListener(tw16);
        et_10.addTextChangedListener(tw10);
    }
}
