/*
 * Feeds simulated sensor readings to the compass screen through Robolectric's shadow sensor
 * manager, then checks three outputs: the degree text, the direction word and the dial image's
 * rotation. Each test registers its sensors with add before opening the screen, and send hands one
 * event to the listeners the shadow manager holds. The tests cover three sensor setups: a rotation
 * vector; an accelerometer paired with a magnetometer, which also checks that listening stops on
 * pause and returns on resume; and no sensor at all.
 */
package com.taotao.tools.unit.ui;

import static com.taotao.tools.ToolScreens.open;
import static com.taotao.tools.ToolScreens.start;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** 指南针: the heading from the sensors, as degrees, a direction word and the dial's turn. */
@RunWith(RobolectricTestRunner.class)
public class CompressActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's sensor manager: add registers sensors on it, and send and
     * hasListener work against its listener list.
     */
    private final ShadowSensorManager sensors =
            shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE));

    /**
     * Creates a sensor of the given type and registers it. The sensor is returned so later events
     * can name it as their source.
     */
    private Sensor add(int type) {
        Sensor s = ShadowSensor.newInstance(type);
        sensors.addSensor(s);
        return s;
    }

    /**
     * The values are the event's raw readings in the sensor's own order, e.g. x, y, z for the
     * accelerometer and magnetometer.
     */
    private void send(Sensor s, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, values).build());
    }

    @Test
    public void phoneTurnedToNinetyDegreesShowsEast() {
        Sensor rotation = add(Sensor.TYPE_ROTATION_VECTOR);
        CompressActivity a = open("指南针", CompressActivity.class);
        // Top of the phone turned 90° clockwise from north, seen from above: a turn of -90° about z.
        float half = (float) Math.toRadians(-45);
        // A unit quaternion for a turn θ about z has z = sin(θ/2) and w = cos(θ/2). With θ = -90°
        // these are about -0.7071 and 0.7071, passed in x, y, z, w order.
        send(rotation, 0f, 0f, (float) Math.sin(half), (float) Math.cos(half));
        assertEquals("90°", text(a, R.id.tv_compass_degree));
        assertEquals("东", text(a, R.id.tv_compass_direction));
        // The dial is turned by minus the heading, so a heading of 90° gives a rotation of -90°.
        assertEquals(-90f, a.findViewById(R.id.iv_compass_dial).getRotation(), 0.01f);
    }

    @Test
    public void accelerometerWithMagnetometerGivesTheHeadingAndListensOnlyWhileShown() {
        Sensor accel = add(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = add(Sensor.TYPE_MAGNETIC_FIELD);
        ActivityController<CompressActivity> c = start("指南针", CompressActivity.class);
        CompressActivity a = c.get();
        // Lying flat; the field's north part points to the phone's bottom, so its top faces south.
        send(accel, 0f, 0f, 9.81f);
        // A negative y means the field's horizontal part points to the phone's bottom edge; z =
        // -40 is the field's downward dip and does not change the heading.
        send(magnetic, 0f, -22f, -40f);
        assertEquals("180°", text(a, R.id.tv_compass_degree));
        assertEquals("南", text(a, R.id.tv_compass_direction));
        // North to the phone's right: its top faces west.
        send(magnetic, 22f, 0f, -40f);
        assertEquals("西", text(a, R.id.tv_compass_direction));

        // After pause the activity must be unregistered from every sensor; after resume it must be
        // listening to the magnetometer again.
        c.pause();
        assertFalse(sensors.hasListener(a));
        c.resume();
        assertTrue(sensors.hasListener(a, magnetic));
    }

    @Test
    public void withoutSensorsTheScreenSaysSo() {
        CompressActivity a = open("指南针", CompressActivity.class);
        // With no sensor registered, the direction field carries the no-sensor message instead of
        // a heading.
        assertEquals(a.getString(R.string.compass_no_sensor), text(a, R.id.tv_compass_direction));
    }
}
