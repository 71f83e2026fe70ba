package com.taotao.tools.antisickness;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;

/**
 * 防晕车: dots at the screen's edges move against the phone's acceleration, so the eyes see the
 * motion the body feels while riding in a car.
 */
public class AntiSicknessActivity extends BaseActivity implements SensorEventListener {

    /** Low-pass weight that keeps gravity out of the acceleration. */
    private static final float GRAVITY_ALPHA = 0.8f;
    /** Dot shift per m/s² of acceleration, in dp, and the largest shift. */
    private static final float DP_PER_MS2 = 12f;
    private static final float MAX_DP = 40f;

    private SensorManager sensorManager;
    private Sensor accelSensor;
    private AntiSicknessView dotsView;
    private Button btnToggle;
    private boolean running;
    private float[] gravity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anti_sickness);
        showToolbar(getString(R.string.tool_anti_sickness));

        dotsView = findViewById(R.id.anti_sickness_view);
        btnToggle = findViewById(R.id.btn_anti_toggle);
        btnToggle.setOnClickListener(v -> {
            if (running) {
                stop();
            } else {
                start();
            }
        });

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        AdEnv.initBannerAd(this);
    }

    private void start() {
        if (accelSensor == null) {
            Toast.makeText(this, R.string.anti_sickness_no_sensor, Toast.LENGTH_SHORT).show();
            return;
        }
        gravity = null;
        sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_GAME);
        running = true;
        dotsView.setRunning(true);
        btnToggle.setText(R.string.anti_sickness_stop);
    }

    private void stop() {
        sensorManager.unregisterListener(this);
        running = false;
        dotsView.setRunning(false);
        btnToggle.setText(R.string.anti_sickness_start);
    }

    @Override
    protected void onPause() {
        if (running) {
            stop();
        }
        super.onPause();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] v = event.values;
        if (gravity == null) {
            gravity = v.clone();
        }
        for (int i = 0; i < 3; i++) {
            gravity[i] = GRAVITY_ALPHA * gravity[i] + (1 - GRAVITY_ALPHA) * v[i];
        }
        float px = DP_PER_MS2 * getResources().getDisplayMetrics().density;
        float max = MAX_DP * getResources().getDisplayMetrics().density;
        // Device x points right as screen x does, device y points up while screen y points down,
        // so against the motion is -x on screen and +y on screen.
        float dx = clamp(-(v[0] - gravity[0]) * px, max);
        float dy = clamp((v[1] - gravity[1]) * px, max);
        dotsView.setOffset(dx, dy);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private static float clamp(float value, float max) {
        return Math.max(-max, Math.min(max, value));
    }
}
