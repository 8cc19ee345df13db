/*
 * Checks that the location-freshness gates and the pressure, humidity and temperature measurements
 * produce the expected events and columns under Robolectric. Location fixes reach the measurement
 * through the platform LocationManager shadow, because setUp turns the fused provider off in the
 * shared app config. A measurement that blocks in perform runs on a worker thread while the test
 * thread keeps feeding it fixes. Sensor measurements run on the test thread: a shadow sensor is
 * registered first, then perform is called, then an event is pushed to the listeners that perform
 * registered.
 */
package app.telephony.sensors;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import app.config.AppBootstrap;
import app.schedule.EventMonitor.Event;
import app.telephony.api.data.result.Result;
import app.telephony.measurement.Measurement;
import app.telephony.measurement.MeasurementType;
import app.telephony.util.PrefsProvider;
import core.util.AppContext;
import sdk.collector.core.config.AppConfig;

/** Location gates (fixes given to the platform location service) and environmental sensors. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationSensorMeasurementsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // AppContext.context is static, so each test repoints it at the fresh Robolectric
        // application before any measurement is created.
        AppContext.context = app;
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // Replaces the shared AppBootstrap config with fused location off, so fixes are expected
        // from the LocationManager that give() feeds.
        config("{\"fused_location_provider_enabled\": false}");
    }

    private static void config(String settings) throws Exception {
        // Overwrites a static field, so the setting stays in force for later code in the same
        // process until replaced.
        AppBootstrap.getInstance().config = new AppConfig(new JSONObject(settings));
    }

    /**
     * Builds a GPS fix at fixed coordinates with the given accuracy radius, timestamped ageMs
     * before now; for example fix(5f, 20 * 60000) is a 5 m fix taken 20 minutes ago.
     */
    private static Location fix(float accuracy, long ageMs) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(52.37);
        l.setLongitude(4.89);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis() - ageMs);
        return l;
    }

    private void give(Location l) {
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        // Idling the main looper delivers the location callbacks that simulateLocation queued;
        // without it a listener would not see the fix until the looper ran.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** perform waits (at most 3 s) on its own thread while the platform service reports the fix. */
    private Result performWith(MeasurementType type, Location l) throws InterruptedException {
        Measurement m = type.getMeasurement();
        Thread t = new Thread(() -> m.perform(null));
        t.start();
        // The fix is re-sent every 20 ms for as long as perform runs, so a listener that registers
        // after the first send still receives one.
        while (t.isAlive()) {
            give(l);
            t.join(20);
        }
        return m.retrieveResult();
    }

    @Test
    public void freshLocationGateThroughPlatformSource() throws Exception {
        assertEquals(Event.HAS_FRESH_LOCATION_OR_WIFI_IP,
                performWith(MeasurementType.CHECK_FRESH_LOCATION_OR_WIFI_IP, fix(5f, 0)).getExtraInfo());
        // Same 5 m accuracy as the passing case but 20 minutes old, so only age decides this
        // outcome.
        assertEquals(Event.LACKS_FRESH_LOCATION_OR_WIFI_IP,
                performWith(MeasurementType.CHECK_FRESH_LOCATION_OR_WIFI_IP, fix(5f, 20 * 60000)).getExtraInfo());
        // A current fix with 500 m accuracy is expected to fail the gate, so accuracy is checked
        // as well as age.
        Result gate = performWith(MeasurementType.CHECK_FRESH_LOCATION_OR_WIFI_IP, fix(500f, 0));
        assertEquals(Event.LACKS_FRESH_LOCATION_OR_WIFI_IP, gate.getExtraInfo());
        // a recent Wi-Fi IP resolve is enough on its own
        PrefsProvider.Holder.INSTANCE.putRecentIp(1, "127.0.0.1", System.currentTimeMillis());
        // The same Result now reports HAS, so getExtraInfo reads the stored recent IP each time it
        // is called rather than fixing its answer during perform.
        assertEquals(Event.HAS_FRESH_LOCATION_OR_WIFI_IP, gate.getExtraInfo());
    }

    @Test
    public void recentLocationGateThroughPlatformSource() throws Exception {
        // A result built without a measurement run has no fix and is expected to report LACKS.
        assertEquals(Event.LACKS_RECENT_LOCATION, new RecentLocationResult().getExtraInfo());
        assertEquals(Event.HAS_RECENT_LOCATION,
                performWith(MeasurementType.CHECK_HAS_RECENT_LOCATION, fix(20f, 1000)).getExtraInfo());
    }

    @Test
    public void environmentalSensors() {
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        // types and sensorTypes are parallel arrays: index i pairs a measurement with the sensor
        // type it is expected to read.
        MeasurementType[] types = {MeasurementType.PRESSURE, MeasurementType.HUMIDITY, MeasurementType.TEMPERATURE};
        int[] sensorTypes = {Sensor.TYPE_PRESSURE, Sensor.TYPE_RELATIVE_HUMIDITY, Sensor.TYPE_AMBIENT_TEMPERATURE};
        for (int i = 0; i < types.length; i++) {
            Sensor sensor = ShadowSensor.newInstance(sensorTypes[i]);
            sensors.addSensor(sensor);
            Measurement m = types[i].getMeasurement();
            // perform must come before the event is sent, because the shadow delivers sensor
            // events only to listeners already registered.
            m.perform(null);
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(new float[] {1000f + i}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(1).build());
            ContentValues cv = m.retrieveResult().toContentValues(new ContentValues());
            // The value is stored under the enum name and its accuracy under the name plus "_ACC";
            // for i = 1, HUMIDITY is expected to read 1001.
            assertEquals(1000f + i, cv.getAsFloat(types[i].name()), 0f);
            assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, (int) cv.getAsInteger(types[i].name() + "_ACC"));
        }
    }

    @Test
    public void noSensorOrNoReadingGivesNoResult() {
        Measurement m = MeasurementType.PRESSURE.getMeasurement();
        m.perform(null);
        // No sensor is registered yet, so no result is expected.
        assertNull(m.retrieveResult());
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        m.perform(null);
        // A sensor now exists but no event was sent, so the result is still expected to be null.
        assertNull(m.retrieveResult());
    }
}
