/*
 * Shows the current hour, minute and second in a full-screen window that keeps the display on,
 * redrawing once a second while visible. A self-rescheduling Runnable on the main thread does the
 * ticks: onResume runs it at once and onPause removes it, so no updates run in the background.
 */
package com.taotao.tools.flipclock;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;

import java.util.Calendar;
import java.util.Locale;

/** Full-screen clock: hour, minute and second on large cards, the screen kept on. */
public class FlipClockActivity extends BaseActivity {

    private TextView tvHour;
    private TextView tvMinute;
    private TextView tvSecond;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * At 12:00:00.250 the remainder is 250, so the next run comes 750 ms later at 12:00:01.000,
     * and a late tick does not push later ones further off.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            showTime();
            // Waits to the start of the next second so the cards turn with the clock.
            handler.postDelayed(this, 1000 - System.currentTimeMillis() % 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_flip_clock);
        tvHour = findViewById(R.id.tv_hour);
        tvMinute = findViewById(R.id.tv_minute);
        tvSecond = findViewById(R.id.tv_second);
    }

    private void showTime() {
        Calendar c = Calendar.getInstance();
        tvHour.setText(String.format(Locale.CHINA, "%02d", c.get(Calendar.HOUR_OF_DAY)));
        tvMinute.setText(String.format(Locale.CHINA, "%02d", c.get(Calendar.MINUTE)));
        tvSecond.setText(String.format(Locale.CHINA, "%02d", c.get(Calendar.SECOND)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        tick.run();
    }

    @Override
    protected void onPause() {
        // Removing the pending tick ends the chain; without this, the next onResume would start a
        // second chain and ticks would double.
        handler.removeCallbacks(tick);
        super.onPause();
    }
}
