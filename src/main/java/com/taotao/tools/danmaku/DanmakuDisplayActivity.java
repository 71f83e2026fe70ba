/*
 * Shows the board configured by DanmakuActivity full screen. It reads the extras, with defaults
 * equal to DanmakuPrefs' defaults, paints the root background and configures DanmakuView with the
 * text size from sizeSp. The screen is kept on. Animation starts each time the window gains focus
 * and stops in onPause. A tap finishes the screen if the hint is visible, and otherwise shows the
 * hint for 2.5 seconds.
 */
package com.taotao.tools.danmaku;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;

/** 全屏弹幕展示 */
public class DanmakuDisplayActivity extends BaseActivity {

    /**
     * Extra keys shared with DanmakuActivity, which fills them.
     */
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_TEXT_COLOR = "textColor";
    public static final String EXTRA_BG_COLOR = "bgColor";
    public static final String EXTRA_SIZE = "size";
    public static final String EXTRA_SPEED = "speed";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_MIRROR = "mirror";

    private DanmakuView danmakuView;
    private TextView tvHint;
    /**
     * Bound to the main looper so hideHint runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideHint = () -> {
        if (tvHint != null) {
            tvHint.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_danmaku_display);
        danmakuView = findViewById(R.id.danmaku_view);
        tvHint = findViewById(R.id.tv_hint);

        String content = getIntent().getStringExtra(EXTRA_TEXT);
        int textColor = getIntent().getIntExtra(EXTRA_TEXT_COLOR, Color.WHITE);
        int bgColor = getIntent().getIntExtra(EXTRA_BG_COLOR, Color.BLACK);
        // Missing extras fall back to the same defaults DanmakuPrefs uses.
        int sizeLevel = getIntent().getIntExtra(EXTRA_SIZE, DanmakuPrefs.SIZE_L);
        int speedLevel = getIntent().getIntExtra(EXTRA_SPEED, DanmakuPrefs.SPEED_NORMAL);
        int mode = getIntent().getIntExtra(EXTRA_MODE, DanmakuPrefs.MODE_SCROLL_LEFT);
        boolean mirror = getIntent().getBooleanExtra(EXTRA_MIRROR, false);

        findViewById(R.id.root).setBackgroundColor(bgColor);
        // Only the size level is converted here, to sp; speed and mode are passed as levels.
        danmakuView.configure(content, textColor, DanmakuPrefs.sizeSp(sizeLevel),
                mode, speedLevel, mirror);

        // The same listener is set on both the board and the root, so a tap on either one behaves
        // the same.
        View.OnClickListener tap = v -> {
            if (tvHint.getVisibility() == View.VISIBLE) {
                finish();
            } else {
                showHintTemporarily();
            }
        };
        danmakuView.setOnClickListener(tap);
        findViewById(R.id.root).setOnClickListener(tap);
        showHintTemporarily();
    }

    private void showHintTemporarily() {
        tvHint.setVisibility(View.VISIBLE);
        // Cancelling the pending hide before posting restarts the 2.5-second countdown instead of
        // letting an earlier post hide the hint early.
        handler.removeCallbacks(hideHint);
        handler.postDelayed(hideHint, 2500);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain, e.g. when returning from another window, so system bars are
        // hidden again and the animation stopped in onPause restarts.
        if (hasFocus) {
            hideSystemUi();
            danmakuView.start();
        }
    }

    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override
    protected void onPause() {
        danmakuView.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending hide so it cannot run after the screen is gone.
        handler.removeCallbacks(hideHint);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }
}
