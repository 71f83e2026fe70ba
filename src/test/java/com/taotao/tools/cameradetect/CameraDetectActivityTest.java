/*
 * Opens the camera-detection screen and checks the magnetometer readout with its three bands, and
 * the torch toggle over the camera preview. The sensor and the camera are registered with
 * Robolectric's shadows before the screen opens. ToolScreens.createSurface then fires the
 * preview's surfaceCreated callbacks so the screen can work with the camera.
 */
package com.taotao.tools.cameradetect;

import static com.taotao.tools.ToolScreens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.taotao.calculator.R;
import com.taotao.tools.ToolScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

/** 摄像头探测: the magnetometer bands and the torch over the camera preview. */
@RunWith(RobolectricTestRunner.class)
public class CameraDetectActivityTest {

    private static CameraDetectActivity open() {
        return ToolScreens.open("摄像头探测", CameraDetectActivity.class);
    }

    @Test
    public void fieldStrengthFallsInItsBand() {
        SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(magnet);
        CameraDetectActivity activity = open();
        activity.findViewById(R.id.chip_magnet).performClick();

        // Each vector's length is the value shown for it: √(90²+120²) = 150, √(60²+80²) = 100,
        // √(30²+40²) = 50, formatted with one decimal and μT.
        float[][] fields = {{90, 120, 0}, {0, 60, 80}, {30, 40, 0}};
        // The bands run from strongest to weakest and pair by index with fields and shown.
        String[] bands = {"磁场很强：附近可能有电子设备", "磁场偏高：请靠近可疑物品再看", "磁场正常"};
        String[] shown = {"150.0 μT", "100.0 μT", "50.0 μT"};
        for (int i = 0; i < fields.length; i++) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(magnet).setValues(fields[i]).build());
            assertEquals(shown[i], text(activity, R.id.tv_magnet));
            assertEquals(bands[i], text(activity, R.id.tv_magnet_status));
        }
    }

    @Test
    public void withoutAMagnetometerItSaysSo() {
        CameraDetectActivity activity = open();
        activity.findViewById(R.id.chip_magnet).performClick();
        // This test registers no magnetic sensor, so the shadow manager has none to return.
        assertEquals("本机没有磁力传感器", text(activity, R.id.tv_magnet_status));
    }

    @Test
    public void torchButtonSwitchesTheTorch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Adding camera info for id 0 is what lets Camera.open(0) succeed under Robolectric.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera back = Camera.open(0);
        Camera.Parameters params = back.getParameters();
        // The flash modes are set on this params object, and the torch state is read back from it
        // below, so the screen has to reach the same parameters through camera 0.
        shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
                Camera.Parameters.FLASH_MODE_TORCH);
        // The camera is released so the screen can open it itself.
        back.release();

        CameraDetectActivity activity = open();
        ToolScreens.createSurface(activity.findViewById(R.id.sv_preview));
        assertEquals("打开手电筒", text(activity, R.id.btn_torch));
        activity.findViewById(R.id.btn_torch).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());
        assertEquals("关闭手电筒", text(activity, R.id.btn_torch));
        activity.findViewById(R.id.btn_torch).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params.getFlashMode());
        assertEquals("打开手电筒", text(activity, R.id.btn_torch));
    }
}
