/*
 * Shows the about screen, with its toolbar title and the app's version name read through
 * CommonUtils.
 */
package com.taotao.tools.home;

import android.os.Bundle;
import android.widget.TextView;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.utils.CommonUtils;

public class AboutActivity extends BaseActivity {

    private TextView tv_versionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        showToolbar("关于我们");

        tv_versionName = findViewById(R.id.tv_versionName);
        tv_versionName.setText("Version "+CommonUtils.getVersionName(this));

    }
}
