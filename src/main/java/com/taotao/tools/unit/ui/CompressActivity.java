package com.taotao.tools.unit.ui;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;

/**
 * 指南针 (the class name is a slip of "Compass", kept because FunctionManager names it): shows
 * the heading from the rotation-vector sensor, or from the accelerometer with the magnetometer,
 * in degrees and as a direction word, and turns the dial to it. Listens only while shown.
 */
public class CompressActivity extends BaseActivity implements SensorEventListener {

    private static final String[] DIRECTIONS = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};

    private SensorManager sensorManager;
    private Sensor rotationSensor;
    private Sensor accelSensor;
    private Sensor magneticSensor;

    private ImageView ivDial;
    private TextView tvDegree;
    private TextView tvDirection;

    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];
    private float[] gravity;
    private float[] geomagnetic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass);
        showToolbar(getString(R.string.tool_compass));

        ivDial = findViewById(R.id.iv_compass_dial);
        tvDegree = findViewById(R.id.tv_compass_degree);
        tvDirection = findViewById(R.id.tv_compass_direction);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (rotationSensor == null && (accelSensor == null || magneticSensor == null)) {
            tvDirection.setText(R.string.compass_no_sensor);
        }

        AdEnv.initBannerAd(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (rotationSensor != null) {
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI);
        } else if (accelSensor != null && magneticSensor != null) {
            sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause() {
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
        } else {
            if (type == Sensor.TYPE_ACCELEROMETER) {
                gravity = event.values.clone();
            } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
                geomagnetic = event.values.clone();
            }
            // Both readings are needed; a free fall or no field yields no matrix.
            if (gravity == null || geomagnetic == null
                    || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
                return;
            }
        }
        SensorManager.getOrientation(rotation, orientation);
        showHeading((float) Math.toDegrees(orientation[0]));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void showHeading(float azimuth) {
        int degree = Math.round((azimuth + 360f) % 360f) % 360;
        tvDegree.setText(getString(R.string.compass_degree_fmt, degree));
        tvDirection.setText(directionOf(degree));
        // The dial turns the other way so its north mark keeps pointing north.
        ivDial.setRotation(-degree);
    }

    /** 0..359 degrees to one of eight words, each covering 45 degrees centred on its bearing. */
    private static String directionOf(int degree) {
        return DIRECTIONS[Math.round(degree / 45f) % 8];
    }
}
