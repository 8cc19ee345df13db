/*
 * Temperature sensor data source that writes the reading as TEMPERATURE and its accuracy as
 * TEMPERATURE_ACC.
 */
package app.telephony.sensors;

import app.sdk.data.common.api.field.FieldDescriptor;

public class TemperatureDataSource extends SensorDataSource {
	public static enum TemperatureKey implements FieldDescriptor {
		TEMPERATURE(3000000, Float.class),
		TEMPERATURE_ACC(3000000, Integer.class);

		public final int version;
		public final Class type;

		private TemperatureKey(int version, Class type) {
			this.type = type;
			this.version = version;
		}

		@Override
		public String getName() {
			return this.name();
		}

		@Override
		public Class getType() {
			return this.type;
		}

		@Override
		public int getVersionAdded() {
			return this.version;
		}
	}

	@Override
	public FieldDescriptor[] getKeys() {
		return TemperatureKey.values();
	}

	@Override
	public Object getValue(FieldDescriptor descriptor) {
		int ordinal = ((TemperatureKey) descriptor).ordinal();
		// The value is chosen by ordinal: 0 is TEMPERATURE, the reading, and 1 is TEMPERATURE_ACC,
		// the accuracy, so reordering the constants swaps them. A descriptor of another type fails
		// the cast with ClassCastException.
		return ordinal == 0 ? this.value : ordinal == 1 ? this.accuracy : null;
	}
}
