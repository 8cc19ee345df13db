/*
 * Lists every measurement kind and maps each one to the task that runs it. getMeasurement() builds
 * that task lazily and keeps it in a field of the constant, so all callers of one constant share a
 * single task. getType() returns the constant itself, so a type can stand wherever a
 * MeasurementTypeProvider is expected.
 */
package app.telephony.measurement;

import app.core.sdk.measurement.base.MeasurementTypeProvider;

public enum MeasurementType implements MeasurementTypeProvider {
    CELL, CELL_SCAN, DAILY, SPEED, UDP, PUBLIC_IP, REFLECTION, SYSTEM_STATUS,
    CHECK_FRESH_LOCATION_OR_WIFI_IP, CHECK_HAS_RECENT_LOCATION, CHECK_INTENSIVE_DATA_TRANSFER,
    TELEPHONY_PHYSICAL_CHANNEL_CONFIG, TELEPHONY_DISPLAY_INFO, CALL_PARAMETERS, PRESSURE, HUMIDITY, TEMPERATURE,
    CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST, CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST, CORE_X_FACEBOOK_EXOPLAYER_VIDEOTEST,
    CORE_X_NETFLIX_EXOPLAYER_VIDEOTEST;

    /**
     * Per-constant cache. Since each constant is one object for the life of the process, the task
     * made here is reused by every later call.
     */
    private Measurement measurement;

    @Override
    public MeasurementType getType() {
        return this;
    }

    /**
     * One instance per constant, made on first use.
     */
    public synchronized Measurement getMeasurement() {
        // Synchronized on the constant, so two threads asking for the same type at once cannot
        // build two tasks. Each of the 21 constants has a case below, so a normal return is never
        // null.
        if (measurement == null) {
            switch (this) {
                case CELL: measurement = new sdk.collector.core.measurement.CellTask(); break;
                case SPEED: measurement = new sdk.collector.core.measurement.SpeedTask(); break;
                case UDP: measurement = new sdk.collector.core.measurement.udp.UdpTask(); break;
                case PUBLIC_IP: measurement = new sdk.collector.core.measurement.task.PublicIpTask(); break;
                case DAILY: measurement = new app.telephony.sensors.DailyTask(); break;
                case REFLECTION: measurement = new app.reflection.ReflectionTask(); break;
                case CELL_SCAN: measurement = new app.telephony.sensors.CellScanTask(); break;
                case SYSTEM_STATUS: measurement = new app.telephony.sensors.SystemStatusMeasurement(); break;
                case CHECK_FRESH_LOCATION_OR_WIFI_IP: measurement = new app.telephony.sensors.FreshLocationMeasurement(); break;
                case CHECK_HAS_RECENT_LOCATION: measurement = new app.telephony.sensors.RecentLocationMeasurement(); break;
                case CHECK_INTENSIVE_DATA_TRANSFER: measurement = new app.telephony.sensors.IntensiveDataCheckTask(); break;
                case TELEPHONY_PHYSICAL_CHANNEL_CONFIG: measurement = new app.telephony.sensors.PhysicalChannelConfigTask(); break;
                case TELEPHONY_DISPLAY_INFO: measurement = new app.telephony.sensors.TelephonyDisplayInfoMeasurement(); break;
                case CALL_PARAMETERS: measurement = new app.telephony.sensors.CallParametersMeasurement(); break;
                case PRESSURE: measurement = new app.telephony.sensors.PressureMeasurement(); break;
                case HUMIDITY: measurement = new app.telephony.sensors.HumiditySensor(); break;
                case TEMPERATURE: measurement = new app.telephony.sensors.TemperatureSensor(); break;
                // The four video-test constants share this branch, but each caches its own
                // VideoTask, so they hold four separate objects, not one.
                case CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST:
                case CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST:
                case CORE_X_FACEBOOK_EXOPLAYER_VIDEOTEST:
                case CORE_X_NETFLIX_EXOPLAYER_VIDEOTEST: measurement = new sdk.collector.core.measurement.VideoTask(); break;
            }
        }
        return measurement;
    }
}
