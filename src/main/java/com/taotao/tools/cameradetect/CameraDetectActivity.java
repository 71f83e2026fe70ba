/*
 * Runs two detection views switched by chips: a reflect mode that shows the back camera preview on
 * a SurfaceView with an optional torch, and a magnet mode that shows the magnetometer field
 * strength with a low, mid or high label. showMode keeps only one source active, because entering
 * magnet mode turns the torch off and releases the camera, and entering reflect mode unregisters
 * the sensor. The camera opens only when reflectMode is set, permission is granted and the surface
 * is valid, so surface callbacks, permission results, showMode and onResume all funnel into
 * openCamera. onPause releases both the sensor and the camera.
 */
package com.taotao.tools.cameradetect;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;

/** 摄像头反射检测：后置摄像头取景+手电筒 + 磁力计磁场强度 */
public class CameraDetectActivity extends BaseActivity
        implements SurfaceHolder.Callback, SensorEventListener {
    /**
     * Request code matched in onRequestPermissionsResult to tell the camera request apart from
     * others.
     */
    private static final int REQ_CAMERA = 5601;

    private Button chipReflect, chipMagnet, btnTorch;
    private View panelReflect, panelMagnet;
    private SurfaceView preview;
    private TextView tvMagnet, tvMagnetStatus;

    /**
     * Starts true so the surface callbacks open the camera; every camera path checks it, so
     * nothing opens while the magnet panel is shown.
     */
    private boolean reflectMode = true;
    /**
     * Wanted torch state; applyTorch copies it onto the camera parameters, and releaseCamera
     * resets it, so a reopened camera starts with the torch off.
     */
    private boolean torchOn;

    /**
     * Null whenever no camera is held; many methods return early on null, so releaseCamera must
     * clear it.
     */
    private Camera camera;
    private SensorManager sensorManager;
    private Sensor magnetSensor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_detect);
        showToolbar(getString(R.string.tool_camera_detect));

        chipReflect = findViewById(R.id.chip_reflect);
        chipMagnet = findViewById(R.id.chip_magnet);
        panelReflect = findViewById(R.id.panel_reflect);
        panelMagnet = findViewById(R.id.panel_magnet);
        preview = findViewById(R.id.sv_preview);
        btnTorch = findViewById(R.id.btn_torch);
        tvMagnet = findViewById(R.id.tv_magnet);
        tvMagnetStatus = findViewById(R.id.tv_magnet_status);

        preview.getHolder().addCallback(this);
        chipReflect.setOnClickListener(v -> showMode(true));
        chipMagnet.setOnClickListener(v -> showMode(false));
        btnTorch.setOnClickListener(v -> toggleTorch());

        // The sensor may be missing; magnetSensor then stays null and startMagnet shows a
        // placeholder instead of registering.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            magnetSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }

        // Applies the initial reflect mode; the surface is usually not valid yet, so the camera is
        // then opened later from surfaceCreated.
        showMode(true);
        AdEnv.initBannerAd(this);
    }

    private void showMode(boolean reflect) {
        reflectMode = reflect;
        panelReflect.setVisibility(reflect ? View.VISIBLE : View.GONE);
        panelMagnet.setVisibility(reflect ? View.GONE : View.VISIBLE);
        styleChip(chipReflect, reflect);
        styleChip(chipMagnet, !reflect);
        if (reflect) {
            stopMagnet();
            // If the surface is not ready yet, surfaceCreated opens the camera once it is.
            if (hasCameraPermission() && preview.getHolder().getSurface() != null
                    && preview.getHolder().getSurface().isValid()) {
                openCamera(preview.getHolder());
            }
        } else {
            // Resets the torch flag and button label even when no camera is held, then frees the
            // camera so the magnet reading runs alone.
            setTorch(false);
            releaseCamera();
            startMagnet();
        }
    }

    private void styleChip(Button chip, boolean on) {
        chip.setTextColor(getResources().getColor(on ? R.color.keyImp : R.color.text_secondary));
        chip.setAlpha(on ? 1f : 0.75f);
    }

    // ---------- 摄像头反射 ----------

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void ensureCameraPermission() {
        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CAMERA) {
            // Only one permission is requested, so the first result decides; if the surface is not
            // valid yet, startPreview skips and surfaceCreated opens the preview later.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (reflectMode) {
                    openCamera(preview.getHolder());
                }
            } else {
                Toast.makeText(this, R.string.camera_detect_need_camera, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (reflectMode) {
            openCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Stops and restarts the preview so the display and orientation are set again for the new
        // surface; a failure while stopping is ignored.
        if (camera != null && reflectMode) {
            try {
                camera.stopPreview();
            } catch (Exception ignore) {
            }
            startPreview(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is freed here so it does not outlive the surface it draws to.
        releaseCamera();
    }

    private void openCamera(SurfaceHolder holder) {
        if (!reflectMode) {
            return;
        }
        // Asks for permission and returns; onRequestPermissionsResult calls back into this method
        // when it is granted.
        if (!hasCameraPermission()) {
            ensureCameraPermission();
            return;
        }
        // A camera that is already open, for example after a surface change, is reused and only
        // its preview restarted.
        if (camera != null) {
            startPreview(holder);
            return;
        }
        try {
            camera = Camera.open();
            startPreview(holder);
        } catch (Exception e) {
            Toast.makeText(this, R.string.camera_detect_open_fail, Toast.LENGTH_SHORT).show();
            // Clears a half-opened camera so later calls see null and can try again.
            releaseCamera();
        }
    }

    private void startPreview(SurfaceHolder holder) {
        // Skips without error when there is no camera or the surface is gone; the next surface
        // callback retries.
        if (camera == null || holder == null || holder.getSurface() == null
                || !holder.getSurface().isValid()) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            setDisplayOrientation();
            // Reapplies the torch flag to this camera's parameters before the preview starts.
            applyTorch();
            camera.startPreview();
        } catch (Exception e) {
            Toast.makeText(this, R.string.camera_detect_open_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private void setDisplayOrientation() {
        if (camera == null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
        int degrees = 0;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case android.view.Surface.ROTATION_90:
                degrees = 90;
                break;
            case android.view.Surface.ROTATION_180:
                degrees = 180;
                break;
            case android.view.Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        // Turns the sensor mounting angle minus the screen rotation into the preview rotation,
        // kept in 0 to 359 by adding 360 first. Example: a sensor at 90 with the screen at
        // ROTATION_0 gives 90; with ROTATION_270 it gives (90 - 270 + 360) % 360 = 180.
        int result = (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(result);
    }

    private void toggleTorch() {
        torchOn = !torchOn;
        applyTorch();
        btnTorch.setText(torchOn ? R.string.camera_detect_torch_off : R.string.camera_detect_torch_on);
    }

    private void setTorch(boolean on) {
        torchOn = on;
        applyTorch();
        if (btnTorch != null) {
            btnTorch.setText(torchOn ? R.string.camera_detect_torch_off : R.string.camera_detect_torch_on);
        }
    }

    private void applyTorch() {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters params = camera.getParameters();
            // Torch mode is applied only if the camera lists it; otherwise the torch button is
            // disabled. Parameter errors are ignored so a torch failure does not break the
            // preview.
            if (params.getSupportedFlashModes() != null
                    && params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                params.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH
                        : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
            } else {
                btnTorch.setEnabled(false);
            }
        } catch (Exception ignore) {
        }
    }

    private void releaseCamera() {
        if (camera == null) {
            return;
        }
        try {
            // Turning the torch off while the camera is still held also resets the button label;
            // errors while stopping are ignored so camera is still set to null below.
            setTorch(false);
            camera.stopPreview();
            camera.release();
        } catch (Exception ignore) {
        }
        camera = null;
        torchOn = false;
    }

    // ---------- 磁力计 ----------

    private void startMagnet() {
        // Without a magnetometer the panel shows a dash and a no-sensor message instead of
        // readings.
        if (magnetSensor == null) {
            tvMagnet.setText("—");
            tvMagnetStatus.setText(R.string.camera_detect_no_magnet);
            return;
        }
        sensorManager.registerListener(this, magnetSensor, SensorManager.SENSOR_DELAY_UI);
    }

    private void stopMagnet() {
        if (sensorManager != null) {
            // Removes this listener from all sensors, so it can be called on pause and on mode
            // switch whether or not a registration happened.
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD) {
            return;
        }
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Field magnitude from the three axes, in microtesla as Android reports it. Example: 30,
        // 40 and 0 give 50, which falls in the low band.
        float ut = (float) Math.sqrt(x * x + y * y + z * z);
        tvMagnet.setText(getString(R.string.camera_detect_magnet_fmt, ut));
        String status;
        // Bands: 120 and above is high, 80 up to but not including 120 is mid, and below 80 is
        // low.
        if (ut >= 120f) {
            status = getString(R.string.camera_detect_magnet_high);
        } else if (ut >= 80f) {
            status = getString(R.string.camera_detect_magnet_mid);
        } else {
            status = getString(R.string.camera_detect_magnet_low);
        }
        tvMagnetStatus.setText(status);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onPause() {
        // Sensor and camera are both released on every pause; onResume restores whichever one the
        // current mode needs.
        stopMagnet();
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (reflectMode) {
            // With permission and a live surface the camera opens now; otherwise permission is
            // requested if missing, and a surface that is not ready is handled by surfaceCreated.
            if (hasCameraPermission() && preview.getHolder().getSurface() != null
                    && preview.getHolder().getSurface().isValid()) {
                openCamera(preview.getHolder());
            } else {
                ensureCameraPermission();
            }
        } else {
            startMagnet();
        }
    }
}
