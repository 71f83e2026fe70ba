package com.taotao.tools.deadpixel;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;

/**
 * Fills the screen with one solid colour at a time, the next on each tap, so a stuck or dead
 * pixel stands out. Back leaves.
 */
public class DeadPixelActivity extends BaseActivity {

    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK};

    private View root;
    private View tvHint;
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_dead_pixel);
        root = findViewById(R.id.fl_dead_pixel);
        tvHint = findViewById(R.id.tv_dead_pixel_hint);
        root.setBackgroundColor(COLORS[0]);
        root.setOnClickListener(v -> {
            index = (index + 1) % COLORS.length;
            root.setBackgroundColor(COLORS[index]);
        });
        tvHint.postDelayed(() -> tvHint.setVisibility(View.GONE), 3000);
    }
}
