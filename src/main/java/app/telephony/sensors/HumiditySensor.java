/*
 * Binds the relative-humidity hardware sensor to a HumidityDataSource that holds its readings, and
 * reports 1000 as the measurement's required time.
 */
package app.telephony.sensors;

import android.hardware.Sensor;

import app.telephony.measurement.MeasurementType;

public class HumiditySensor extends SensorDevice {
   public HumiditySensor() {
       super(new HumidityDataSource());
   }

   @Override
   public MeasurementType getType() {
      return MeasurementType.HUMIDITY;
   }

   @Override
   public int getTimeRequired() {
      return 1000;
   }

   @Override
   public int getSensorType() {
      return Sensor.TYPE_RELATIVE_HUMIDITY;
   }
}
