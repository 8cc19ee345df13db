/*
 * Pressure measurement that hands a new PressureSensorInfo to its SensorDevice base, names the
 * platform pressure sensor type and declares a required time of 1000.
 */
package app.telephony.sensors;

import android.hardware.Sensor;

import app.telephony.measurement.MeasurementType;

public class PressureMeasurement extends SensorDevice
{
    public PressureMeasurement() { super(new PressureSensorInfo()); }

    @Override public int getSensorType() { return Sensor.TYPE_PRESSURE; }

    @Override public MeasurementType getType() { return MeasurementType.PRESSURE; }

    @Override public int getTimeRequired() { return 1000; }
}
