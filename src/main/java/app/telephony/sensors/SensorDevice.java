/*
 * perform clears the source's last reading and registers it with the default sensor of the
 * subclass's type. retrieveResult unregisters it and returns the source only if an event arrived
 * in between.
 */
package app.telephony.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import app.measurement.Instruction;
import app.telephony.api.data.result.Result;
import app.telephony.measurement.Measurement;
import core.util.AppContext;

/** Listens to one platform sensor from perform until retrieveResult; no reading gives no result. */
public abstract class SensorDevice extends Measurement {
	private final transient SensorDataSource source;

	protected SensorDevice(SensorDataSource source) {
		this.source = source;
	}

	public abstract int getSensorType();

	private static SensorManager manager() {
		return (SensorManager) AppContext.context.getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	public void perform(Instruction instruction) {
		source.value = null;
		source.accuracy = null;
		// A device without this sensor registers nothing, so value stays null and retrieveResult
		// returns null.
		Sensor sensor = manager().getDefaultSensor(getSensorType());
		if (sensor != null) {
			manager().registerListener(source, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	public Result retrieveResult() {
		// Unregistering first stops later events from changing the reading once it is returned.
		manager().unregisterListener(source);
		onResultRequested();
		return source.value != null ? source : null;
	}
}
