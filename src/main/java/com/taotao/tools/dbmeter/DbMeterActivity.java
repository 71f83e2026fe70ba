package com.taotao.tools.dbmeter;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.taotao.base.BaseActivity;
import com.taotao.base.PermissionAdapter;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;

/**
 * 分贝检测: reads the microphone with AudioRecord and shows the sound level in dB from the RMS of
 * each read, with its minimum, average and maximum and a word for it.
 */
public class DbMeterActivity extends BaseActivity {

    private static final int SAMPLE_RATE = 44100;
    /** One read covers a tenth of a second. */
    private static final int READ_SAMPLES = SAMPLE_RATE / 10;
    private static final long REFRESH_MS = 200;
    /** Upper bounds of 安静 and 正常; at or above the second is 吵闹. */
    private static final int QUIET_BELOW = 40;
    private static final int NORMAL_BELOW = 70;

    private TextView tvCurrent;
    private TextView tvLevel;
    private TextView tvStats;
    private Button btnToggle;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Thread worker;
    private volatile boolean recording;
    /** The level of the latest read, or below 0 before the first one. */
    private volatile double latestDb = -1;
    private double minDb;
    private double maxDb;
    private double sumDb;
    private int count;

    /** Shows the latest level and folds it into the statistics, on the main thread. */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            double db = latestDb;
            if (db >= 0) {
                minDb = count == 0 ? db : Math.min(minDb, db);
                maxDb = count == 0 ? db : Math.max(maxDb, db);
                sumDb += db;
                count++;
                tvCurrent.setText(getString(R.string.db_current_fmt, (int) Math.round(db)));
                tvLevel.setText(levelWord(db));
                tvStats.setText(getString(R.string.db_stats_fmt, (int) Math.round(minDb),
                        (int) Math.round(sumDb / count), (int) Math.round(maxDb)));
            }
            handler.postDelayed(this, REFRESH_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_db_meter);
        showToolbar(getString(R.string.tool_db_meter));

        tvCurrent = findViewById(R.id.tv_db_current);
        tvLevel = findViewById(R.id.tv_db_level);
        tvStats = findViewById(R.id.tv_db_stats);
        btnToggle = findViewById(R.id.btn_db_toggle);
        btnToggle.setOnClickListener(v -> {
            if (recording) {
                stop();
            } else {
                mPermissionAdapter.requestMicrophonePermission(new PermissionAdapter.PermissionVerifyCallBack() {
                    @Override
                    public void onPermissionGet() {
                        start();
                    }

                    @Override
                    public void onPermissionLost() {
                        Toast.makeText(DbMeterActivity.this, R.string.db_need_mic, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        AdEnv.initBannerAd(this);
    }

    private void start() {
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBuffer, READ_SAMPLES * 2));
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.db_mic_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            Toast.makeText(this, R.string.db_mic_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        latestDb = -1;
        count = 0;
        sumDb = 0;
        recording = true;
        // The worker owns the recorder from here: it starts, reads and releases it.
        worker = new Thread(() -> {
            short[] buffer = new short[READ_SAMPLES];
            try {
                record.startRecording();
                while (recording) {
                    int n = record.read(buffer, 0, buffer.length);
                    if (n > 0) {
                        latestDb = toDb(buffer, n);
                    }
                }
                record.stop();
            } catch (RuntimeException ignore) {
                recording = false;
            } finally {
                record.release();
            }
        }, "db-meter");
        worker.start();
        btnToggle.setText(R.string.db_stop);
        handler.postDelayed(refresh, REFRESH_MS);
    }

    private void stop() {
        recording = false;
        handler.removeCallbacks(refresh);
        if (worker != null) {
            // A read returns within a tenth of a second, so the microphone is free once this ends.
            try {
                worker.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            worker = null;
        }
        btnToggle.setText(R.string.db_start);
    }

    @Override
    protected void onPause() {
        if (recording) {
            stop();
        }
        super.onPause();
    }

    /** 20·log10 of the RMS of 16-bit samples; full scale comes to about 90 dB, silence to 0. */
    private static double toDb(short[] samples, int n) {
        double sum = 0;
        for (int i = 0; i < n; i++) {
            sum += (double) samples[i] * samples[i];
        }
        double rms = Math.sqrt(sum / n);
        return rms < 1 ? 0 : 20 * Math.log10(rms);
    }

    private String levelWord(double db) {
        if (db < QUIET_BELOW) {
            return getString(R.string.db_level_quiet);
        }
        return getString(db < NORMAL_BELOW ? R.string.db_level_normal : R.string.db_level_noisy);
    }
}
