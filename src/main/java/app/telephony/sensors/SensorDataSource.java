/*
 * Serves as both sensor listener and result: each event writes its first value and its accuracy
 * into the public fields. toContentValues writes one column per key from getKeys and asks the
 * subclass's getValue for each value.
 */
package app.telephony.sensors;

import android.content.ContentValues;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import app.network.util.DataUtils;
import app.schedule.EventMonitor.Event;
import app.sdk.data.common.api.field.FieldDescriptor;
import app.telephony.api.data.result.Result;

/** Last reading and accuracy of one platform sensor, written under the subclass's keys. */
public abstract class SensorDataSource implements Result, SensorEventListener {
	public Float value;
	public Integer accuracy;

	public abstract FieldDescriptor[] getKeys();

	public abstract Object getValue(FieldDescriptor key);

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only values[0] is kept, and each event overwrites the previous reading.
		value = event.values[0];
		accuracy = event.accuracy;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public Event getExtraInfo() {
		return Event.EMPTY;
	}

	@Override
	public ContentValues toContentValues(ContentValues values) {
		for (FieldDescriptor key : getKeys()) {
			DataUtils.addToContentValues(values, key.getName(), getValue(key));
		}
		return values;
	}
}
