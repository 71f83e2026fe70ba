/*
 * Runs a countdown that cycles between a work period and short or long breaks, with lengths read
 * from PomodoroPrefs. Start records a target time on the elapsedRealtime clock, and the tick
 * runnable on the main-thread handler recomputes the remaining seconds from that target every 200
 * ms, so the display follows real elapsed time even when callbacks are late. When the count
 * reaches zero, onFinished records a finished work period, vibrates and speaks, then advanceMode
 * picks the next mode through switchMode. The running flag, remainSeconds, totalSeconds and
 * endElapsed are shared by these methods, and every halt goes through stopRunning so the pending
 * tick and the keep-screen-on flag are removed together.
 */
package com.taotao.tools.pomodoro;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.calculator.voice.AppVoice;
import com.taotao.tools.env.AdEnv;

/**
 * 番茄钟（专注工作法）主页。
 * <p>
 * 核心是基于 {@link SystemClock#elapsedRealtime()} 的相对时间计时，
 * 即使 Handler 回调被延迟也能按实际经过的时间计算剩余时间；
 * 计时期间设置 FLAG_KEEP_SCREEN_ON 防止熄屏。
 */
public class PomodoroActivity extends BaseActivity {

    private PomodoroRingView ringView;
    private TextView tvTime, tvMode, tvStats;
    private Button btnStart, btnSkip, btnReset;
    private Button chipWork, chipShort, chipLong;
    private EditText etWork, etShort, etLong;

    private int mode = PomodoroPrefs.MODE_WORK;
    private boolean running = false;
    /**
     * Both are in seconds: totalSeconds is the full length of the current mode and is the
     * denominator for ring progress, while remainSeconds is refreshed only by tick and pause while
     * the timer runs.
     */
    private int remainSeconds;
    private int totalSeconds;
    private int completedInSession = 0; // Completed work sessions in this activity instance.
    private long endElapsed;             // SystemClock.elapsedRealtime() target when running.

    /**
     * Bound to the main looper, so tick runs on the UI thread and can touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick that was already queued when the timer stopped sees running as false and does
            // nothing.
            if (!running) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            long ms = endElapsed - now;
            // Rounds up to whole seconds, so 00:01 stays on screen until the last millisecond
            // passes; e.g. 1500 ms left gives (1500 + 999) / 1000 = 2. Once the target has passed,
            // the result is zero or negative and is clamped to 0.
            remainSeconds = Math.max(0, (int) ((ms + 999) / 1000));
            renderTime();
            if (remainSeconds <= 0) {
                onFinished();
            } else {
                // Polling five times a second keeps the shown seconds from lagging the real count
                // by more than 200 ms.
                handler.postDelayed(this, 200);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pomodoro);
        showToolbar(getString(R.string.tool_pomodoro));

        ringView = findViewById(R.id.ring);
        tvTime = findViewById(R.id.tv_time);
        tvMode = findViewById(R.id.tv_mode);
        tvStats = findViewById(R.id.tv_stats);
        btnStart = findViewById(R.id.btn_start);
        btnSkip = findViewById(R.id.btn_skip);
        btnReset = findViewById(R.id.btn_reset);
        chipWork = findViewById(R.id.chip_work);
        chipShort = findViewById(R.id.chip_short);
        chipLong = findViewById(R.id.chip_long);
        etWork = findViewById(R.id.et_work);
        etShort = findViewById(R.id.et_short);
        etLong = findViewById(R.id.et_long);

        // Fields are filled from stored values, which the getters already clamp to their allowed
        // ranges.
        etWork.setText(String.valueOf(PomodoroPrefs.getWorkMinutes(this)));
        etShort.setText(String.valueOf(PomodoroPrefs.getShortBreakMinutes(this)));
        etLong.setText(String.valueOf(PomodoroPrefs.getLongBreakMinutes(this)));

        chipWork.setOnClickListener(v -> switchMode(PomodoroPrefs.MODE_WORK, true));
        chipShort.setOnClickListener(v -> switchMode(PomodoroPrefs.MODE_SHORT, true));
        chipLong.setOnClickListener(v -> switchMode(PomodoroPrefs.MODE_LONG, true));

        btnStart.setOnClickListener(v -> toggle());
        btnSkip.setOnClickListener(v -> skip());
        btnReset.setOnClickListener(v -> resetTimer());

        findViewById(R.id.btn_save_settings).setOnClickListener(v -> saveSettings());

        // Loads the work length and styles the chips before the first render; the timer starts
        // idle.
        switchMode(PomodoroPrefs.MODE_WORK, true);
        refreshStats();

        AdEnv.initBannerAd(this);
    }

    private void saveSettings() {
        // These ranges match the clamps in PomodoroPrefs; an empty, non-numeric or out-of-range
        // field rejects the whole save and nothing is stored.
        Integer work = parse(etWork, 1, 90);
        Integer shortBreak = parse(etShort, 1, 30);
        Integer longBreak = parse(etLong, 1, 45);
        if (work == null || shortBreak == null || longBreak == null) {
            Toast.makeText(this, R.string.pomodoro_settings_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        PomodoroPrefs.setWorkMinutes(this, work);
        PomodoroPrefs.setShortBreakMinutes(this, shortBreak);
        PomodoroPrefs.setLongBreakMinutes(this, longBreak);
        // When idle or paused, the current mode is reloaded with its new length, which discards a
        // paused remainder; a running countdown keeps its old length until the next mode change or
        // reset.
        if (!running) {
            switchMode(mode, true); // reload durations when idle
        }
        Toast.makeText(this, R.string.pomodoro_settings_saved, Toast.LENGTH_SHORT).show();
    }

    /**
     * Every mode change passes through here: it halts any running countdown, optionally reloads
     * the mode's length, and restyles chips, accent, label and start button, so the timer is
     * always left stopped.
     */
    private void switchMode(int newMode, boolean resetDuration) {
        if (running) {
            stopRunning();
        }
        mode = newMode;
        if (resetDuration) {
            totalSeconds = PomodoroPrefs.durationSeconds(this, mode);
            remainSeconds = totalSeconds;
        }
        styleChips();
        styleAccent();
        tvMode.setText(modeLabel(mode));
        renderTime();
        btnStart.setText(R.string.pomodoro_start);
    }

    private void toggle() {
        if (running) {
            pause();
        } else {
            start();
        }
    }

    private void start() {
        // A finished countdown is refilled to the full mode length; otherwise a paused remainder
        // is resumed.
        if (remainSeconds <= 0) {
            totalSeconds = PomodoroPrefs.durationSeconds(this, mode);
            remainSeconds = totalSeconds;
        }
        running = true;
        // The target is counted from now, so time spent paused is not charged; e.g. 300 seconds
        // left puts the target 300000 ms ahead.
        endElapsed = SystemClock.elapsedRealtime() + remainSeconds * 1000L;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        btnStart.setText(R.string.pomodoro_pause);
        // Removing first prevents two tick chains from running if a tick is still queued.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    private void pause() {
        if (!running) {
            return;
        }
        // Uses the same round-up as tick, so the frozen value matches what was on screen.
        remainSeconds = Math.max(0, (int) ((endElapsed - SystemClock.elapsedRealtime() + 999) / 1000));
        stopRunning();
        renderTime();
        btnStart.setText(R.string.pomodoro_continue);
    }

    private void resetTimer() {
        stopRunning();
        totalSeconds = PomodoroPrefs.durationSeconds(this, mode);
        remainSeconds = totalSeconds;
        renderTime();
        btnStart.setText(R.string.pomodoro_start);
    }

    /**
     * Passing false means a skipped work period never counts toward a long break and is always
     * followed by a short break.
     */
    private void skip() {
        stopRunning();
        advanceMode(false);
    }

    private void onFinished() {
        // Stopping first clears the pending tick and the screen flag before advanceMode switches
        // modes.
        stopRunning();
        remainSeconds = 0;
        renderTime();
        vibrate();
        // Read before advanceMode changes the mode.
        boolean wasWork = (mode == PomodoroPrefs.MODE_WORK);
        if (wasWork) {
            PomodoroPrefs.addCompleted(this);
            completedInSession++;
            refreshStats();
            AppVoice.speak(this, getString(R.string.pomodoro_speak_work_done));
            Toast.makeText(this, R.string.pomodoro_work_done, Toast.LENGTH_SHORT).show();
        } else {
            AppVoice.speak(this, getString(R.string.pomodoro_speak_break_done));
            Toast.makeText(this, R.string.pomodoro_break_done, Toast.LENGTH_SHORT).show();
        }
        advanceMode(wasWork);
    }

    /**
     * mode still holds the mode that just ended. After a counted work period, a long break is
     * chosen when the session count is a multiple of the rounds setting; e.g. with 4 rounds the
     * 4th and 8th finished work periods lead to a long break and the others to a short one. Any
     * break leads back to work.
     */
    private void advanceMode(boolean lastWasWork) {
        int next;
        if (mode == PomodoroPrefs.MODE_WORK) {
            int rounds = PomodoroPrefs.getRoundsBeforeLong(this);
            next = (lastWasWork && completedInSession > 0 && completedInSession % rounds == 0)
                    ? PomodoroPrefs.MODE_LONG : PomodoroPrefs.MODE_SHORT;
        } else {
            next = PomodoroPrefs.MODE_WORK;
        }
        switchMode(next, true);
    }

    /**
     * A stopped timer never keeps the display awake, because halting always clears the
     * keep-screen-on flag together with the queued tick.
     */
    private void stopRunning() {
        running = false;
        handler.removeCallbacks(tick);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void renderTime() {
        int m = remainSeconds / 60;
        int s = remainSeconds % 60;
        tvTime.setText(String.format("%02d:%02d", m, s));
        // Progress is the fraction elapsed; e.g. 375 of 1500 seconds left gives 1 - 0.25 = 0.75. A
        // zero total yields 0 rather than dividing by zero.
        float progress = totalSeconds <= 0 ? 0f : 1f - (remainSeconds / (float) totalSeconds);
        ringView.setProgress(progress);
    }

    private void refreshStats() {
        // Today and total counts come from stored prefs and outlast the activity, while
        // completedInSession starts at zero for each new activity instance.
        tvStats.setText(getString(R.string.pomodoro_stats,
                PomodoroPrefs.getTodayCount(this),
                PomodoroPrefs.getTotalCount(this),
                completedInSession));
    }

    private void styleChips() {
        styleChip(chipWork, mode == PomodoroPrefs.MODE_WORK);
        styleChip(chipShort, mode == PomodoroPrefs.MODE_SHORT);
        styleChip(chipLong, mode == PomodoroPrefs.MODE_LONG);
    }

    private void styleChip(Button b, boolean selected) {
        // Unselected chips are dimmed and greyed so only the current mode stands out.
        b.setAlpha(selected ? 1f : 0.45f);
        b.setTextColor(Color.parseColor(selected ? "#C941F7" : "#8A9099"));
    }

    private void styleAccent() {
        int color;
        switch (mode) {
            case PomodoroPrefs.MODE_SHORT: color = 0xFF2BB673; break;     // Green
            case PomodoroPrefs.MODE_LONG: color = 0xFF3D8BFF; break;      // Blue
            default: color = 0xFFC941F7; break;                            // Purple (work)
        }
        ringView.setAccent(color);
        tvTime.setTextColor(color);
    }

    private String modeLabel(int m) {
        switch (m) {
            case PomodoroPrefs.MODE_SHORT: return getString(R.string.pomodoro_mode_short);
            case PomodoroPrefs.MODE_LONG: return getString(R.string.pomodoro_mode_long);
            default: return getString(R.string.pomodoro_mode_work);
        }
    }

    /**
     * Returns null instead of throwing for empty, non-numeric or out-of-range text, so the caller
     * only checks for null.
     */
    private Integer parse(EditText et, int min, int max) {
        String v = et.getText() == null ? "" : et.getText().toString().trim();
        try {
            int n = Integer.parseInt(v);
            if (n < min || n > max) {
                return null;
            }
            return n;
        } catch (Exception e) {
            return null;
        }
    }

    private void vibrate() {
        try {
            Vibrator vb = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vb == null || !vb.hasVibrator()) {
                return;
            }
            // VibrationEffect exists from API 26; older devices use the millisecond overload with
            // the same 400 ms length. Any failure is swallowed, so vibration never interrupts the
            // finish flow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vb.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vb.vibrate(400);
            }
        } catch (Exception ignored) { }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Timer is driven by elapsedRealtime, so it keeps accurate time across pause.
    }

    @Override
    protected void onDestroy() {
        // Removes any queued tick so it cannot run against a destroyed activity, and stops speech
        // started in onFinished.
        stopRunning();
        AppVoice.stop();
        super.onDestroy();
    }
}
