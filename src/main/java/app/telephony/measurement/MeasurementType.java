package app.telephony.measurement;

import app.core.sdk.measurement.base.CellScanListener;

public enum MeasurementType implements CellScanListener {
    CELL, CELL_SCAN, DAILY, SPEED, UDP, PUBLIC_IP, REFLECTION, SYSTEM_STATUS,
    CHECK_FRESH_LOCATION_OR_WIFI_IP, CHECK_HAS_RECENT_LOCATION, CHECK_INTENSIVE_DATA_TRANSFER,
    TELEPHONY_PHYSICAL_CHANNEL_CONFIG, TELEPHONY_DISPLAY_INFO, CALL_PARAMETERS, PRESSURE, HUMIDITY, TEMPERATURE,
    CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST, CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST, CORE_X_FACEBOOK_EXOPLAYER_VIDEOTEST,
    CORE_X_NETFLIX_EXOPLAYER_VIDEOTEST;

    private Measurement measurement;

    @Override
    public MeasurementType getType() {
        return this;
    }

    /**
     * One instance per constant, made on first use; null for a type no issue has joined yet.
     */
    public synchronized Measurement getMeasurement() {
        if (measurement == null) {
            switch (this) {
                case CELL: measurement = new sdk.collector.core.measurement.CellTask(); break;
                case SPEED: measurement = new sdk.collector.core.measurement.SpeedTask(); break;
                case UDP: measurement = new sdk.collector.core.measurement.udp.UdpTask(); break;
                case PUBLIC_IP: measurement = new sdk.collector.core.measurement.task.PublicIpTask(); break;
                case DAILY: measurement = new app.telephony.sensors.DailyTask(); break;
                default:
                    break;
            }
        }
        return measurement;
    }
}
