package com.taotao.tools.cameradetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.taotao.calculator.R;
import com.taotao.tools.home.MainActivity;
import com.taotao.tools.home.manager.Function;
import com.taotao.tools.home.manager.FunctionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Proxy;

/** 摄像头探测: the magnetometer bands and the torch over the camera preview. */
@RunWith(RobolectricTestRunner.class)
public class CameraDetectActivityTest {

    private static CameraDetectActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Function f : FunctionManager.getMgr(main).getAllFunctions()) {
            if ("摄像头探测".equals(f.getName())) {
                FunctionManager.getMgr(main).open(main, f);
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(CameraDetectActivity.class, intent).setup().get();
    }

    private static String text(CameraDetectActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void fieldStrengthFallsInItsBand() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(magnet);
        CameraDetectActivity activity = open();
        activity.findViewById(R.id.chip_magnet).performClick();

        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnet).setValues(new float[]{90, 120, 0}).build());
        assertEquals("150.0 μT", text(activity, R.id.tv_magnet));
        assertEquals("磁场很强：附近可能有电子设备", text(activity, R.id.tv_magnet_status));
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnet).setValues(new float[]{0, 60, 80}).build());
        assertEquals("磁场偏高：请靠近可疑物品再看", text(activity, R.id.tv_magnet_status));
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnet).setValues(new float[]{30, 40, 0}).build());
        assertEquals("50.0 μT", text(activity, R.id.tv_magnet));
        assertEquals("磁场正常", text(activity, R.id.tv_magnet_status));

        // Back on the camera tab the magnetometer is let go.
        activity.findViewById(R.id.chip_reflect).performClick();
        assertFalse(shadowOf(sm).hasListener(activity));
    }

    @Test
    public void withoutAMagnetometerItSaysSo() {
        CameraDetectActivity activity = open();
        activity.findViewById(R.id.chip_magnet).performClick();
        assertEquals("本机没有磁力传感器", text(activity, R.id.tv_magnet_status));
    }

    @Test
    public void torchButtonSwitchesTheTorch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera back = Camera.open(0);
        Camera.Parameters params = back.getParameters();
        shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
                Camera.Parameters.FLASH_MODE_TORCH);
        back.release();

        CameraDetectActivity activity = open();
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(
                SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> "getSurface".equals(method.getName()) ? surface : null);
        SurfaceView preview = activity.findViewById(R.id.sv_preview);
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
        }
        assertEquals("打开手电筒", text(activity, R.id.btn_torch));

        activity.findViewById(R.id.btn_torch).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());
        assertEquals("关闭手电筒", text(activity, R.id.btn_torch));
        activity.findViewById(R.id.btn_torch).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params.getFlashMode());
        assertEquals("打开手电筒", text(activity, R.id.btn_torch));
        assertTrue(activity.findViewById(R.id.btn_torch).isEnabled());
    }
}
