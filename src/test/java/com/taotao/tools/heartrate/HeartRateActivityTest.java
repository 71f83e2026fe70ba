/*
 * Tests the heart-rate screen by driving a shadowed camera. start() grants the permission,
 * registers camera 0, presses the toggle, hands the preview its surface and returns the shadow of
 * the camera the activity opened. feed() then pushes uniform-brightness frames and advances the
 * main looper 33 ms per frame, so the screen's clock moves with the frames. Further tests cover a
 * camera whose settings throw, frames too dark or too bright, and a denied permission.
 */
package com.taotao.tools.heartrate;

import static com.taotao.tools.ToolScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import com.taotao.calculator.R;
import com.taotao.tools.ToolScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.DoubleUnaryOperator;

/** 心率检测: brightness of camera frames under a fingertip → beats per minute. */
@RunWith(RobolectricTestRunner.class)
// Instrumented, so the screen's System.currentTimeMillis() follows the test's clock.
@Config(instrumentedPackages = "com.taotao.tools.heartrate")
public class HeartRateActivityTest {

    /**
     * Opens the tool from the main screen, as a tap on it does.
     */
    private static HeartRateActivity open() {
        return ToolScreens.open("心率检测", HeartRateActivity.class);
    }

    /** Grants the camera, presses start and gives the preview its surface; returns the camera. */
    private static ShadowCamera start(HeartRateActivity activity) {
        // Without the granted permission and a registered camera 0, the toggle would ask for
        // permission instead of opening the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        activity.findViewById(R.id.btn_toggle).performClick();
        ToolScreens.createSurface(activity.findViewById(R.id.sv_preview));
        return shadowOf((Camera) ReflectionHelpers.getField(activity, "camera"));
    }

    /** Feeds {@code seconds} of 30 fps 320×240 frames whose brightness is {@code level(t)}. */
    private static void feed(ShadowCamera camera, double seconds, DoubleUnaryOperator level) {
        // 320 × 240 × 3 / 2 = 115200 bytes, the size of a YUV 4:2:0 preview frame; filling every
        // byte gives the same brightness everywhere.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        // seconds × 30 frames, so 15 s is 450 frames; at 33 ms each, 30 frames advance the clock
        // by 0.99 s.
        for (int i = 0; i < seconds * 30; i++) {
            Arrays.fill(frame, (byte) level.applyAsDouble(i / 30.0));
            camera.invokePreviewCallback(frame);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
        }
    }

    @Test
    public void pulseOf72PerMinuteReadsNear72() {
        HeartRateActivity activity = open();
        ShadowCamera camera = start(activity);
        assertTrue(camera.isPreviewing());
        assertEquals("停止测量", text(activity, R.id.btn_toggle));

        // Each beat brightens the fingertip for a tenth of a second, 72 times a minute.
        feed(camera, 15, t -> t % (60.0 / 72) < 0.1 ? 130 : 120);
        // One beat lasts 60 / 72 ≈ 0.833 s, about 25 frames, of which the first 3 (0.1 s) read 130
        // and the rest 120.
        String bpm = text(activity, R.id.tv_bpm);
        // Strips the unit suffix and accepts 69 to 75.
        assertTrue(bpm, Math.abs(Integer.parseInt(bpm.replace(" 次/分", "")) - 72) <= 3);
        assertEquals("测量完成（仅供参考）", text(activity, R.id.tv_status));
    }

    @Test
    public void aMissedBeatDoesNotLowerTheRate() {
        HeartRateActivity activity = open();
        ShadowCamera camera = start(activity);
        // The beat at 5 s is not seen: a gap of two beats, then 72 a minute again.
        feed(camera, 15, t -> t % (60.0 / 72) < 0.1 && (t < 4.9 || t > 5.5) ? 130 : 120);
        // The beat at 6 × 0.833 = 5.0 s falls in the masked window from 4.9 to 5.5 s, which leaves
        // one 1.67 s gap; averaging that gap in would read about 36, so staying near 72 shows the
        // gap is handled.
        String bpm = text(activity, R.id.tv_bpm);
        assertTrue(bpm, Math.abs(Integer.parseInt(bpm.replace(" 次/分", "")) - 72) <= 3);
    }

    /** A camera whose settings can't be applied. */
    @Implements(Camera.class)
    public static class RefusingCamera extends ShadowCamera {
        /**
         * Static, so the test can reach the shadow of the camera that the activity itself created.
         */
        static RefusingCamera last;

        /**
         * Throws on every call, so the preview can never be configured.
         */
        @Implementation
        @Override
        protected void setParameters(Camera.Parameters parameters) {
            last = this;
            throw new RuntimeException("setParameters failed");
        }
    }

    @Test
    @Config(shadows = RefusingCamera.class)
    public void aPreviewThatFailsStopsMeasuringAndFreesTheCamera() {
        HeartRateActivity activity = open();
        // The same steps as start(), except that the private camera field is not read after the
        // failure.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        activity.findViewById(R.id.btn_toggle).performClick();
        ToolScreens.createSurface(activity.findViewById(R.id.sv_preview));
        assertEquals("无法打开摄像头", ShadowToast.getTextOfLatestToast());
        assertEquals("开始测量", text(activity, R.id.btn_toggle));
        // The failed camera must still be released, and the toggle must show its start label
        // again.
        assertTrue(RefusingCamera.last.isReleased());
    }

    @Test
    public void tooDarkOrTooBrightFramesSayWhy() {
        HeartRateActivity activity = open();
        ShadowCamera camera = start(activity);
        // One second of uniform brightness 10, then one of 230; each run should produce its own
        // status message.
        feed(camera, 1, t -> 10);
        assertEquals("画面太暗，请用指尖盖住闪光灯", text(activity, R.id.tv_status));
        feed(camera, 1, t -> 230);
        assertEquals("画面太亮，请把指尖完全盖住镜头", text(activity, R.id.tv_status));
        // Neither run contains a pulse, so no reading is shown.
        assertEquals("--", text(activity, R.id.tv_bpm));
    }

    @Test
    public void withoutCameraPermissionADenialToasts() {
        HeartRateActivity activity = open();
        activity.findViewById(R.id.btn_toggle).performClick();
        // With no permission granted, the toggle must request CAMERA as its first permission.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        // Replies to that request, with its own request code, as if the user had denied it.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("需要摄像头权限才能测量心率", ShadowToast.getTextOfLatestToast());
        assertEquals("开始测量", text(activity, R.id.btn_toggle));
    }
}
