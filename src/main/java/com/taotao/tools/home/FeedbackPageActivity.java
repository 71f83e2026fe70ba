/*
 * A screen that only shows the feedback layout under a titled toolbar; start() launches it from
 * any Context.
 */
package com.taotao.tools.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;

public class FeedbackPageActivity extends BaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, FeedbackPageActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        showToolbar("意见反馈");
    }
}
