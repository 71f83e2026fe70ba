package com.taotao.tools.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

/** 心率检测: brightness of camera frames under a fingertip → beats per minute. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.taotao.tools.heartrate")
public class HeartRateActivityTest {

    private static HeartRateActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Function f : FunctionManager.getMgr(main).getAllFunctions()) {
            if ("心率检测".equals(f.getName())) {
                FunctionManager.getMgr(main).open(main, f);
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(HeartRateActivity.class, intent).setup().get();
    }

    /** Grants the camera, presses start and hands the preview a live surface; returns the camera. */
    private static ShadowCamera startWithCamera(HeartRateActivity activity) {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        activity.findViewById(R.id.btn_toggle).performClick();
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(
                SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> "getSurface".equals(method.getName()) ? surface : null);
        SurfaceView preview = activity.findViewById(R.id.sv_preview);
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        return shadowOf(camera);
    }

    private static String text(HeartRateActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Feeds {@code seconds} of 30 fps frames whose brightness is {@code level(t)}. */
    private static void feed(ShadowCamera camera, double seconds, java.util.function.DoubleUnaryOperator level) {
        byte[] frame = new byte[320 * 240 * 3 / 2];
        for (int i = 0; i < seconds * 30; i++) {
            Arrays.fill(frame, (byte) level.applyAsDouble(i / 30.0));
            camera.invokePreviewCallback(frame);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
        }
    }

    @Test
    public void pulseOf72PerMinuteReadsNear72() {
        HeartRateActivity activity = open();
        ShadowCamera camera = startWithCamera(activity);
        assertTrue(camera.isPreviewing());
        assertEquals("停止测量", text(activity, R.id.btn_toggle));

        // Each beat brightens the fingertip for a tenth of a second, 72 times a minute.
        feed(camera, 15, t -> t % (60.0 / 72) < 0.1 ? 130 : 120);
        String bpm = text(activity, R.id.tv_bpm);
        int value = Integer.parseInt(bpm.replace(" 次/分", ""));
        assertTrue(bpm, Math.abs(value - 72) <= 3);
        assertEquals("测量完成（仅供参考）", text(activity, R.id.tv_status));
    }

    @Test
    public void tooDarkOrTooBrightFramesSayWhy() {
        HeartRateActivity activity = open();
        ShadowCamera camera = startWithCamera(activity);
        feed(camera, 1, t -> 10);
        assertEquals("画面太暗，请用指尖盖住闪光灯", text(activity, R.id.tv_status));
        feed(camera, 1, t -> 230);
        assertEquals("画面太亮，请把指尖完全盖住镜头", text(activity, R.id.tv_status));
        assertEquals("--", text(activity, R.id.tv_bpm));
    }

    @Test
    public void withoutCameraPermissionItAsksAndADenialToasts() {
        HeartRateActivity activity = open();
        activity.findViewById(R.id.btn_toggle).performClick();
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("需要摄像头权限才能测量心率", ShadowToast.getTextOfLatestToast());
        assertEquals("开始测量", text(activity, R.id.btn_toggle));
    }
}
