/*
 * Runs the spinning-wheel screen. The option list is loaded from WheelPrefs, drawn by WheelView
 * and shown as removable rows. Every add, remove or reset edits the in-memory list, then
 * persistAndRefresh saves it, resets the wheel to zero and rebuilds the rows. A spin picks the
 * winner first, animates the view's rotation until that slice sits at the top, and announces the
 * winner only when the animation ends. The spinning flag blocks edits and new spins until then, so
 * the winner index still points at the same entry.
 */
package com.taotao.tools.wheel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.calculator.voice.AppVoice;
import com.taotao.tools.env.AdEnv;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class WheelActivity extends BaseActivity {

    /**
     * Edits and spins keep the list within these bounds; WheelPrefs also falls back to its
     * defaults below two entries.
     */
    private static final int MAX_OPTIONS = 12;
    private static final int MIN_OPTIONS = 2;

    private final List<String> options = new ArrayList<>();
    private final Random random = new Random();

    private WheelView wheelView;
    private TextView tvResult;
    private EditText etOption;
    private LinearLayout optionHost;
    private Button btnSpin;
    private ObjectAnimator spinAnimator;
    /**
     * Resting rotation after the last finished spin and the start angle of the next one; bindWheel
     * resets it to 0 together with the view.
     */
    private float currentRotation;
    /**
     * Set from spin start until the animation ends or is cancelled; every edit handler and spin()
     * return early while it is true.
     */
    private boolean spinning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wheel);
        showToolbar(getString(R.string.tool_wheel));

        wheelView = findViewById(R.id.wheel_view);
        tvResult = findViewById(R.id.tv_result);
        etOption = findViewById(R.id.et_option);
        optionHost = findViewById(R.id.option_host);
        btnSpin = findViewById(R.id.btn_spin);

        options.clear();
        options.addAll(WheelPrefs.getOptions(this));
        bindWheel();
        renderOptions();

        findViewById(R.id.btn_add).setOnClickListener(view -> addOption());
        findViewById(R.id.btn_reset).setOnClickListener(view -> resetDefaults());
        btnSpin.setOnClickListener(view -> spin());
        AdEnv.initBannerAd(this);
    }

    /**
     * Keeps currentRotation and the view's rotation equal, so the next spin starts from the angle
     * actually on screen.
     */
    private void bindWheel() {
        wheelView.setOptions(options);
        currentRotation = 0f;
        wheelView.setRotation(0f);
    }

    /**
     * Each remove button captures its row's index, so the rows must be rebuilt after every list
     * change to keep those indices valid.
     */
    private void renderOptions() {
        optionHost.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < options.size(); i++) {
            final int index = i;
            View row = inflater.inflate(R.layout.item_wheel_option, optionHost, false);
            TextView tvOption = row.findViewById(R.id.tv_option);
            tvOption.setText(options.get(index));
            row.findViewById(R.id.btn_remove).setOnClickListener(view -> removeOption(index));
            optionHost.addView(row);
        }
    }

    private void addOption() {
        if (spinning) {
            return;
        }
        String value = etOption.getText().toString().trim();
        if (TextUtils.isEmpty(value)) {
            Toast.makeText(this, R.string.wheel_option_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (options.size() >= MAX_OPTIONS) {
            Toast.makeText(this, getString(R.string.wheel_option_max, MAX_OPTIONS), Toast.LENGTH_SHORT).show();
            return;
        }
        if (options.contains(value)) {
            Toast.makeText(this, R.string.wheel_option_dup, Toast.LENGTH_SHORT).show();
            return;
        }
        options.add(value);
        etOption.setText("");
        persistAndRefresh();
    }

    private void removeOption(int index) {
        if (spinning) {
            return;
        }
        if (options.size() <= MIN_OPTIONS) {
            Toast.makeText(this, getString(R.string.wheel_option_min, MIN_OPTIONS), Toast.LENGTH_SHORT).show();
            return;
        }
        options.remove(index);
        persistAndRefresh();
    }

    private void resetDefaults() {
        if (spinning) {
            return;
        }
        options.clear();
        options.addAll(WheelPrefs.DEFAULTS);
        persistAndRefresh();
        tvResult.setText(R.string.wheel_result_hint);
    }

    private void persistAndRefresh() {
        WheelPrefs.setOptions(this, options);
        bindWheel();
        renderOptions();
    }

    private void spin() {
        if (spinning) {
            return;
        }
        if (options.size() < MIN_OPTIONS) {
            Toast.makeText(this, getString(R.string.wheel_option_min, MIN_OPTIONS), Toast.LENGTH_SHORT).show();
            return;
        }
        // The winner is chosen before animating; the animation only has to bring that slice's
        // centre under the top.
        int winner = random.nextInt(options.size());
        float targetOffset = wheelView.rotationForIndex(winner);
        float start = currentRotation;
        float startNorm = normalize(start);
        float targetNorm = normalize(targetOffset);
        // delta is the forward turn from the current angle to the target, in (0, 360]; equal
        // angles give a full turn. Example: with 8 options, winner 2 and start 0, the target
        // -112.5 normalises to 247.5, so delta is 247.5.
        float delta = targetNorm - startNorm;
        if (delta <= 0) {
            delta += 360f;
        }
        // Adds 4 to 6 extra full turns; with 4, the example's end is 1687.5, which normalises back
        // to 247.5.
        float end = (4 + random.nextInt(3)) * 360f + start + delta;

        spinning = true;
        btnSpin.setEnabled(false);
        tvResult.setText(R.string.wheel_spinning);
        if (spinAnimator != null) {
            spinAnimator.cancel();
        }
        spinAnimator = ObjectAnimator.ofFloat(wheelView, "rotation", start, end);
        // Runs for 3800 to 4599 ms.
        spinAnimator.setDuration(3800 + random.nextInt(800));
        spinAnimator.setInterpolator(new DecelerateInterpolator(1.6f));
        spinAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationEnd(Animator animation) {
                // cancel() calls this right after onAnimationCancel; a cancelled spin announces
                // no winner.
                if (cancelled) return;
                currentRotation = end;
                spinning = false;
                btnSpin.setEnabled(true);
                String result = options.get(winner);
                tvResult.setText(getString(R.string.wheel_result, result));
                vibrate();
                AppVoice.speak(WheelActivity.this, result);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Lets the end callback skip the result. The controls are re-enabled here instead,
                // while currentRotation keeps the spin's start angle.
                cancelled = true;
                spinning = false;
                btnSpin.setEnabled(true);
            }
        });
        spinAnimator.start();
    }

    /**
     * Sends a 36 ms buzz, using VibrationEffect from API 26 and the plain millisecond call below
     * that. Any exception is ignored, so the speech after it still runs.
     */
    private void vibrate() {
        try {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(36, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(36);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Maps any angle into [0, 360); Java's % keeps the dividend's sign, so -112.5 becomes 247.5.
     */
    private static float normalize(float degrees) {
        float normalized = degrees % 360f;
        return normalized < 0 ? normalized + 360f : normalized;
    }

    @Override
    protected void onDestroy() {
        // Cancelling runs the cancel path, so no result is shown or spoken once the screen is
        // gone.
        if (spinAnimator != null) {
            spinAnimator.cancel();
        }
        AppVoice.stop();
        super.onDestroy();
    }
}
