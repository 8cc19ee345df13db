/*
 * Describes a physical channel configuration row with a string column and a timestamp column typed
 * as java.sql.Time. The class holds no fields, so both columns are passed to
 * DataUtils.addToContentValues as null and nothing measured reaches the row.
 */
package app.telephony.sensors;

import android.content.ContentValues;

import java.sql.Time;

import app.network.util.DataUtils;
import app.sdk.data.common.api.field.FieldDescriptor;
import app.schedule.EventMonitor.Event;
import app.telephony.api.data.result.Result;

public class PhysicalChannelConfigResult implements Result {
	@Override
	public Event getExtraInfo() {
		return Event.EMPTY;
	}

	@Override
	public ContentValues toContentValues(ContentValues values) {
		PhysicalChannelKey[] keys = PhysicalChannelKey.values();
		int count = keys.length;

		for(int index = 0; index < count; ++index) {
			PhysicalChannelKey key = keys[index];
			String name = key.getName();
			// Every key is written without a value.
			DataUtils.addToContentValues(values, name, null);
		}

		return values;
	}

	/**
	 * Both keys share version 3077000, so any version-based column listing treats them as a pair.
	 * The Time class is the declared type of the timestamp column.
	 */
	public static enum PhysicalChannelKey implements FieldDescriptor {
		PHYSICAL_CHANNEL_CONFIG_STRING(3077000, String.class),
		PHYSICAL_CHANNEL_CONFIG_TIMESTAMP(3077000, Time.class);
		
		public final int version;
		public final Class type;

		private PhysicalChannelKey(int version, Class type) {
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
}
