/*
 * Feeds synthetic orientation-sensor azimuths through Robolectric's SensorManager shadow into an
 * OrientationMonitor and counts listener calls. It checks when a turn counts as a change in the
 * default and FACE modes, and that disable and stop silence it.
 */
package com.cysavan.android.gpulumera.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class OrientationMonitorTest {
    private final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
    private int changes;

    private void turnTo(float azimuth) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{azimuth, 0, 0}).build());
    }

    @Test
    public void notifiesPastTheModesThresholdMeasuredTheShortWayRound() {
        shadowOf(sensors).addSensor(sensor);
        OrientationMonitor monitor = new OrientationMonitor(sensors);
        monitor.setListener(() -> changes++);
        monitor.start();
        monitor.enable();

        // Measured the short way round from 350, 10 is 20 degrees off and stays below the
        // threshold, while 20 is 30 degrees off and passes it.
        turnTo(350);
        turnTo(10);
        assertEquals(0, changes);
        turnTo(20);
        assertEquals(1, changes);

        monitor.enableWithMode(OrientationMonitor.OrientationMode.FACE);
        turnTo(42);
        assertEquals(2, changes);

        monitor.disable();
        // While disabled, and after stop even once re-enabled, turns reach no listener, so the
        // count stays at 2.
        turnTo(200);
        monitor.stop();
        monitor.enable();
        turnTo(200);
        assertEquals(2, changes);
    }
}
