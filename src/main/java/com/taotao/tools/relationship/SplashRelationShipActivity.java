/*
 * Entry screen for the relationship calculator. It shows a skip label that, when tapped, opens
 * RelationShipActivity and closes itself. Pressing back does nothing on this screen.
 */
package com.taotao.tools.relationship;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.taotao.calculator.R;

public class SplashRelationShipActivity extends Activity {
    private Handler handler = new Handler();
    private TextView tv_time_down;
    private int seconds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_relation_ship);
        //初始化视图
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initTimeDown();
    }

    private void init() {
        // Shown in the skip label each time the screen resumes.
        seconds = 2;
        tv_time_down = findViewById(R.id.tv_time_down);
        tv_time_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoHome();
            }
        });
    }

    void gotoHome(){
        // Launches the calculator and finishes this screen, so back from the calculator does not
        // return here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SplashRelationShipActivity.this.startActivity(new Intent(SplashRelationShipActivity.this, RelationShipActivity.class));
                finish();
            }
        });
    }

    private void initTimeDown() {
        //倒计时显示
        tv_time_down.setText("点击跳过( " + seconds + " )");
    }

    @Override
    public void onBackPressed() {
        //不允许返回
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
