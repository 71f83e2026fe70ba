/*
 * Runs a camera-based heart-rate measurement: with the torch on and a finger over the lens, each
 * preview frame is reduced to one average brightness value, and rises of that value above a slowly
 * moving baseline are counted as beats. The start/stop button, the surface callbacks and onPause
 * all go through startMeasure, stopMeasure, openCamera and releaseCamera. The camera is opened
 * only while measuring is true and a valid surface exists, whichever of the two comes last. Frames
 * are sampled on the preview callback, then handed to onSample on the main handler, which updates
 * the baseline and the beat list and shows the BPM.
 */
package com.taotao.tools.heartrate;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;

import java.util.ArrayList;
import java.util.List;

/**
 * 心率：摄像头 + 手指按压镜头，分析画面亮度周期估算心跳（BPM）。
 */
public class HeartRateActivity extends BaseActivity implements SurfaceHolder.Callback {

    private static final int REQ_CAMERA = 5701;
    /**
     * Beats closer than 330 ms are ignored, and a gap over 1500 ms restarts the beat list, so
     * detected intervals map to roughly 40 to 181 BPM (60000/1500 and 60000/330).
     */
    private static final int MIN_INTERVAL_MS = 330;
    private static final int MAX_INTERVAL_MS = 1500;
    /**
     * Only beats from the last 12 seconds count toward the rate.
     */
    private static final int WINDOW_MS = 12000;

    private SurfaceView preview;
    private TextView tvBpm;
    private TextView tvStatus;
    private Button btnToggle;

    private SurfaceHolder holder;
    private Camera camera;
    private boolean measuring;

    /**
     * Exponential moving average of accepted brightness samples; a beat is a sample that sits more
     * than 1.8 above it.
     */
    private float baseline;
    private boolean baselineReady;
    private long lastBeatAt;
    private final List<Long> beatTimes = new ArrayList<>();
    private final List<Float> recent = new ArrayList<>();

    /**
     * Frame results are posted here so that the signal state and the views are only touched from
     * the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heart_rate);
        showToolbar(getString(R.string.tool_heart_rate));
        preview = findViewById(R.id.sv_preview);
        tvBpm = findViewById(R.id.tv_bpm);
        tvStatus = findViewById(R.id.tv_status);
        btnToggle = findViewById(R.id.btn_toggle);
        preview.getHolder().addCallback(this);
        btnToggle.setOnClickListener(v -> {
            if (measuring) {
                stopMeasure();
            } else {
                startMeasure();
            }
        });
        AdEnv.initBannerAd(this);
    }

    private boolean hasCamera() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Without permission, this only asks for it, and onRequestPermissionsResult calls back in here
     * once it is granted. If the surface is not ready yet, surfaceCreated opens the camera later
     * because measuring is already true.
     */
    private void startMeasure() {
        if (!hasCamera()) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
            return;
        }
        measuring = true;
        resetSignal();
        btnToggle.setText(R.string.heart_rate_stop);
        tvStatus.setText(R.string.heart_rate_cover);
        tvBpm.setText(R.string.heart_rate_bpm_empty);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The screen is kept on while measuring so the preview does not stop halfway through a
        // reading.
        if (holder != null && holder.getSurface() != null && holder.getSurface().isValid()) {
            openCamera(holder);
        }
    }

    private void stopMeasure() {
        measuring = false;
        btnToggle.setText(R.string.heart_rate_start);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        releaseCamera();
    }

    private void resetSignal() {
        baseline = 0f;
        baselineReady = false;
        lastBeatAt = 0;
        beatTimes.clear();
        recent.clear();
    }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        holder = h;
        if (measuring) {
            openCamera(h);
        }
    }

    /**
     * A size or format change needs the preview to be restarted so the parameters and display are
     * applied again.
     */
    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
        holder = h;
        if (measuring && camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception ignored) {
            }
            startPreview(h);
        }
    }

    /**
     * The camera is released with the surface, but measuring stays set, so surfaceCreated reopens
     * it if the surface comes back.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        releaseCamera();
        holder = null;
    }

    private void openCamera(SurfaceHolder h) {
        // Guards against a late surface callback after stopMeasure or after permission was
        // revoked.
        if (!measuring || !hasCamera()) {
            return;
        }
        if (camera != null) {
            startPreview(h);
            return;
        }
        try {
            camera = Camera.open();
            startPreview(h);
        } catch (Exception e) {
            Toast.makeText(this, R.string.heart_rate_open_fail, Toast.LENGTH_SHORT).show();
            stopMeasure();
        }
    }

    /**
     * Any failure while configuring shows a toast and stops the measurement, which also releases
     * the camera.
     */
    private void startPreview(SurfaceHolder h) {
        if (camera == null || h == null || !h.getSurface().isValid()) {
            return;
        }
        try {
            Camera.Parameters p = camera.getParameters();
            Camera.Size size = chooseSize(p.getSupportedPreviewSizes());
            if (size != null) {
                p.setPreviewSize(size.width, size.height);
            }
            // The torch lights the finger from behind; devices without FLASH_MODE_TORCH still run,
            // just without the light.
            if (p.getSupportedFlashModes() != null
                    && p.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            camera.setParameters(p);
            camera.setPreviewDisplay(h);
            setDisplayOrientation();
            camera.setPreviewCallback(this::onPreviewFrame);
            camera.startPreview();
        } catch (Exception e) {
            Toast.makeText(this, R.string.heart_rate_open_fail, Toast.LENGTH_SHORT).show();
            stopMeasure();
        }
    }

    /** 选取最接近 320x240 的预览尺寸 */
    private static Camera.Size chooseSize(List<Camera.Size> sizes) {
        // Scores each size by its width error plus its height error; on a tie the earlier size
        // wins. For example, 352x288 scores 32 + 48 = 80, while 320x240 scores 0.
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        Camera.Size best = sizes.get(0);
        int bestScore = Integer.MAX_VALUE;
        for (Camera.Size s : sizes) {
            int score = Math.abs(s.width - 320) + Math.abs(s.height - 240);
            if (score < bestScore) {
                bestScore = score;
                best = s;
            }
        }
        return best;
    }

    private void setDisplayOrientation() {
        // Uses camera 0, the same camera that Camera.open() returns. With a sensor orientation of
        // 90 and a display rotation of 0, the result is (90 - 0 + 360) % 360 = 90; at rotation 90
        // it is 0.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: degrees = 0;
        }
        int result = (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(result);
    }

    private void onPreviewFrame(byte[] data, Camera cam) {
        if (!measuring || data == null || cam == null) {
            return;
        }
        Camera.Size size;
        try {
            size = cam.getParameters().getPreviewSize();
        } catch (Exception e) {
            return;
        }
        if (size == null) {
            return;
        }
        // The default preview format, NV21, stores one luminance byte per pixel in the first
        // width*height bytes, so only that part is read.
        int frame = size.width * size.height;
        if (data.length < frame) {
            return;
        }
        long sum = 0;
        int count = 0;
        // Every 24th luminance byte is summed. This is enough for an average brightness and keeps
        // the per-frame cost low. At 320x240 that is 76800 / 24 = 3200 samples.
        for (int i = 0; i < frame; i += 24) {
            sum += data[i] & 0xff;
            count++;
        }
        if (count == 0) {
            return;
        }
        final float avg = (float) sum / count;
        final long now = System.currentTimeMillis();
        main.post(() -> onSample(now, avg));
    }

    private void onSample(long now, float lum) {
        if (!measuring) {
            return;
        }
        // Frames that are too dark or too bright are rejected before they reach the baseline, so a
        // lifted finger or a blocked light does not drag the average.
        if (lum < 25f) {
            tvStatus.setText(R.string.heart_rate_too_dark);
            return;
        }
        if (lum > 210f) {
            tvStatus.setText(R.string.heart_rate_too_bright);
            return;
        }
        recent.add(lum);
        if (recent.size() > 30) {
            recent.remove(0);
        }

        // The first usable sample seeds the baseline directly, so the average does not have to
        // climb from zero.
        if (!baselineReady) {
            baseline = lum;
            baselineReady = true;
            return;
        }
        // For example, with a baseline of 100 and lum 105, the baseline becomes 92 + 8.4 = 100.4,
        // so delta is 4.6 and, if 330 ms have passed, this counts as a beat.
        baseline = baseline * 0.92f + lum * 0.08f;
        float delta = lum - baseline;
        if (delta > 1.8f && now - lastBeatAt >= MIN_INTERVAL_MS) {
            // The first beat after a reset, or one after a gap over 1500 ms, is not recorded,
            // and a gap drops the beats before it. lastBeatAt still moves, so the next interval
            // is measured from it.
            if (lastBeatAt > 0) {
                long interval = now - lastBeatAt;
                if (interval <= MAX_INTERVAL_MS) {
                    beatTimes.add(now);
                } else {
                    beatTimes.clear();
                }
            }
            lastBeatAt = now;
            trimBeats(now);
            updateBpm(now);
        } else if (beatTimes.size() < 3) {
            tvStatus.setText(R.string.heart_rate_cover);
        }
    }

    /**
     * beatTimes is in time order because beats are appended with increasing times, so removing
     * from the front is enough.
     */
    private void trimBeats(long now) {
        while (!beatTimes.isEmpty() && now - beatTimes.get(0) > WINDOW_MS) {
            beatTimes.remove(0);
        }
    }

    private void updateBpm(long now) {
        trimBeats(now);
        // At least three beats, which give two intervals, are needed before a rate is shown.
        if (beatTimes.size() < 3) {
            tvStatus.setText(R.string.heart_rate_measuring);
            return;
        }
        long first = beatTimes.get(0);
        long last = beatTimes.get(beatTimes.size() - 1);
        long span = last - first;
        int intervals = beatTimes.size() - 1;
        if (span <= 0 || intervals <= 0) {
            return;
        }
        // The average rate over the window: for 5 beats spanning 3200 ms, this is 60000 × 4 / 3200
        // = 75 BPM.
        int bpm = Math.round(60000f * intervals / span);
        // Out-of-range results leave the last shown BPM unchanged and only ask the user to hold
        // still.
        if (bpm < 40 || bpm > 180) {
            tvStatus.setText(R.string.heart_rate_hold_still);
            return;
        }
        tvBpm.setText(getString(R.string.heart_rate_bpm_fmt, bpm));
        tvStatus.setText(R.string.heart_rate_ok);
    }

    private void releaseCamera() {
        if (camera == null) {
            return;
        }
        try {
            // The callback is detached first so no frame arrives while the camera is being torn
            // down.
            camera.setPreviewCallback(null);
            Camera.Parameters p = camera.getParameters();
            if (p.getSupportedFlashModes() != null) {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(p);
            }
            camera.stopPreview();
        } catch (Exception ignored) {
        }
        // Released and nulled even if teardown threw, so the next openCamera opens a fresh camera.
        camera.release();
        camera = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startMeasure();
            } else {
                Toast.makeText(this, R.string.heart_rate_need_camera, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onPause() {
        // Leaving the screen always stops measuring and frees the camera for other apps.
        stopMeasure();
        super.onPause();
    }

}
