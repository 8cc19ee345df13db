/*
 * Exposes a humidity reading as two columns: the inherited value as HUMIDITY and the inherited
 * accuracy as HUMIDITY_ACC, both declared at the same version.
 */
package app.telephony.sensors;

import app.sdk.data.common.api.field.FieldDescriptor;

public class HumidityDataSource extends SensorDataSource {
	public static enum HumidityKey implements FieldDescriptor {
		HUMIDITY(3000000, Float.class),
		HUMIDITY_ACC(3000000, Integer.class);
		
		public final int version;
		public final Class type;

		private HumidityKey(int version, Class type) {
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
		return HumidityKey.values();
	}

	/**
	 * Ordinal 0 returns value, 1 returns accuracy, and any other returns null. The cast means any
	 * descriptor that is not a HumidityKey throws ClassCastException.
	 */
	@Override
	public Object getValue(FieldDescriptor descriptor) {
		int ordinal = ((HumidityKey) descriptor).ordinal();
		if (ordinal != 0) {
			return ordinal != 1 ? null : this.accuracy;
		} else {
			return this.value;
		}
	}
}
