/*
 * Hosts the general calculator screen: start launches it from a Context, and onCreate inflates a
 * container layout and places a CalculatorFragment in it.
 */
package com.taotao.tools.calculator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.taotao.calculator.R;
import com.taotao.tools.salarycalculator.base.BaseActivity;

/** 通用计算：加减乘除、小数、括号、平方根（√ 只作用于其后的一个操作数）等 */
public class CalculatorActivity extends BaseActivity {


    public static void start(Context context) {
        context.startActivity(new Intent(context, CalculatorActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculator_host);
        // On recreation the fragment manager restores the existing fragment itself, so it is added
        // only on first creation to avoid a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.calculator_fragment_container, new CalculatorFragment())
                    .commit();
        }
    }
}
