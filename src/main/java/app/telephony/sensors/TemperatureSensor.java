/*
 * Binds the ambient-temperature hardware sensor to a TemperatureDataSource and reports 1000 as its
 * required time, the same as the humidity sensor.
 */
package app.telephony.sensors;

import android.annotation.TargetApi;
import android.hardware.Sensor;
import android.os.Build;

import app.telephony.measurement.MeasurementType;

public class TemperatureSensor extends SensorDevice {
	public TemperatureSensor() {
		super(new TemperatureDataSource());
	}

	@Override
	public MeasurementType getType() {
		return MeasurementType.TEMPERATURE;
	}

	@Override
	public int getTimeRequired() {
		return 1000;
	}

	/**
	 * The annotation marks Sensor.TYPE_AMBIENT_TEMPERATURE as needing API 14 (Ice Cream Sandwich).
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public int getSensorType() {
		return Sensor.TYPE_AMBIENT_TEMPERATURE;
	}
}
