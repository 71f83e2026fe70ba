package com.taotao.tools.antisickness;

import static com.taotao.tools.ToolScreens.open;
import static com.taotao.tools.ToolScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.taotao.calculator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** 防晕车: the edge dots move against the phone's acceleration while the cues run. */
@RunWith(RobolectricTestRunner.class)
public class AntiSicknessActivityTest {

    private final ShadowSensorManager sensors = shadowOf((SensorManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));

    @Test
    public void dotsMoveAgainstTheAccelerationUntilStopped() {
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accel);
        AntiSicknessActivity a = open("防晕车", AntiSicknessActivity.class);
        AntiSicknessView dots = a.findViewById(R.id.anti_sickness_view);
        a.findViewById(R.id.btn_anti_toggle).performClick();
        assertTrue(sensors.hasListener(a, accel));
        assertEquals("停止", text(a, R.id.btn_anti_toggle));

        // At rest only gravity acts; then the car pushes the phone right (x) and forward (y).
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[]{0f, 0f, 9.81f}).build());
        assertEquals(0f, dots.getOffsetX(), 0.001f);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[]{3f, 2f, 9.81f}).build());
        float dp = a.getResources().getDisplayMetrics().density;
        // Gravity follows by a fifth of the change, so 80% of the push is seen: 2.4 and 1.6 m/s².
        assertEquals(-2.4f * 12 * dp, dots.getOffsetX(), 0.01f);
        assertEquals(1.6f * 12 * dp, dots.getOffsetY(), 0.01f);

        a.findViewById(R.id.btn_anti_toggle).performClick();
        assertFalse(sensors.hasListener(a));
        assertEquals(0f, dots.getOffsetX(), 0.001f);
        assertEquals("开始", text(a, R.id.btn_anti_toggle));
    }
}
