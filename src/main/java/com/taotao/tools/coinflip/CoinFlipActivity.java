/*
 * Runs a coin-flip screen. A tap on the button or on the coin picks a random face and hands it to
 * CoinView to animate. Only in the view's end callback is the face shown, added to the heads or
 * tails tally, vibrated and spoken. The two counters live only in this activity's fields and are
 * shown through updateStats after each flip and after a reset. While a flip runs the button is
 * disabled and both flipCoin and resetStats return early, so one result is counted per finished
 * flip.
 */
package com.taotao.tools.coinflip;

import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Button;
import android.widget.TextView;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.calculator.voice.AppVoice;
import com.taotao.tools.env.AdEnv;

import java.util.Random;

/**
 * 抛硬币。
 */
public class CoinFlipActivity extends BaseActivity {

    private final Random random = new Random();

    private CoinView coinView;
    private TextView tvResult;
    private TextView tvStats;
    private Button btnFlip;
    /**
     * Running tallies since the activity was created or last reset; their sum is shown as the
     * total.
     */
    private int headsCount;
    private int tailsCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_flip);
        showToolbar(getString(R.string.tool_coin_flip));

        coinView = findViewById(R.id.coin_view);
        tvResult = findViewById(R.id.tv_result);
        tvStats = findViewById(R.id.tv_stats);
        btnFlip = findViewById(R.id.btn_flip);

        btnFlip.setOnClickListener(v -> flipCoin());
        coinView.setOnClickListener(v -> flipCoin());
        findViewById(R.id.btn_reset).setOnClickListener(v -> resetStats());

        // Fills the stats text with zero counts before the first flip.
        updateStats();
        AdEnv.initBannerAd(this);
    }

    /** 掷硬币：随机结果 → 播放动画 → 动画结束揭晓结果、记账、震动、发声。 */
    private void flipCoin() {
        // The coin stays clickable while the button is disabled, so this guard keeps a second flip
        // from starting during the animation.
        if (coinView.isFlipping()) {
            return;
        }

        // The face is decided here, before any animation; CoinView only chooses an angle that
        // lands on it.
        final boolean result = random.nextBoolean();
        tvResult.setText(R.string.coin_flipping);
        btnFlip.setEnabled(false);

        // Everything in this callback waits for the animation to end, so the result text and
        // counts never run ahead of the coin.
        coinView.flip(result, heads -> {
            tvResult.setText(heads ? R.string.coin_heads : R.string.coin_tails);
            if (heads) {
                headsCount++;
            } else {
                tailsCount++;
            }
            updateStats();
            vibrate();
            AppVoice.speak(this, getString(heads ? R.string.coin_speak_heads
                    : R.string.coin_speak_tails));
            btnFlip.setEnabled(true);
        });
    }

    private void resetStats() {
        // Reset is refused while a result is still pending, so a flip in progress cannot add to
        // counts that were just cleared.
        if (coinView.isFlipping()) {
            return;
        }
        headsCount = 0;
        tailsCount = 0;
        tvResult.setText(R.string.coin_result_hint);
        updateStats();
    }

    private void updateStats() {
        int total = headsCount + tailsCount;
        tvStats.setText(getString(R.string.coin_stats, total, headsCount, tailsCount));
    }

    private void vibrate() {
        // Any exception from the vibrator is swallowed, so a vibration failure never interrupts
        // showing the result.
        try {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) {
                return;
            }
            // VibrationEffect exists from API 26; older devices use the millisecond overload with
            // the same 35 ms pulse.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(35, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(35);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        AppVoice.stop();
        super.onDestroy();
    }
}
