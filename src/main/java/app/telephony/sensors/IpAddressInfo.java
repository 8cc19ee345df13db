/*
 * Holds a public IP and a local IP list as strings and writes them as one row keyed by
 * IpAddressKey. The static helpers supply the column definitions for creating the table and the
 * statements for upgrading an older one. LOCAL_IPS has a higher version than PUBLIC_IP, so with
 * oldVersion 3006000 only the LOCAL_IPS column is new.
 */
package app.telephony.sensors;

import android.content.ContentValues;

import java.util.List;

import app.network.util.DataUtils;
import app.sdk.data.common.api.field.FieldDescriptor;
import app.schedule.EventMonitor.Event;
import app.telephony.api.data.result.Result;

public class IpAddressInfo implements Result {
	public String publicIp;
	public String localIps;

	public static String getFieldSpec() {
		return DataUtils.columnDefinitions(IpAddressKey.values());
	}

	/**
	 * The ALTER TABLE statements that add the columns of the keys added after oldVersion, up to
	 * newVersion, to the named table.
	 */
	public static List<String> getAlterTableStatements(int oldVersion, int newVersion, String tableName) {
		// The helper takes newVersion before oldVersion, the reverse of this method's own
		// parameter order.
		return DataUtils.alterTableStatements(newVersion, oldVersion, tableName, IpAddressKey.values());
	}

	@Override
	public Event getExtraInfo() {
		return Event.EMPTY;
	}

	@Override
	public ContentValues toContentValues(ContentValues values) {
		IpAddressKey[] keys = IpAddressKey.values();
		int count = keys.length;

		// Each key is matched to its field by identity. A key with no branch here would be passed
		// as null, so a new key also needs its own branch.
		for(int index = 0; index < count; ++index) {
			IpAddressKey key = keys[index];
			String name = key.getName();
			String value;
			if (key == IpAddressKey.PUBLIC_IP) {
				value = this.publicIp;
			} else if (key == IpAddressKey.LOCAL_IPS) {
				value = this.localIps;
			} else {
				value = null;
			}

			DataUtils.addToContentValues(values, name, value);
		}

		return values;
	}

	public static enum IpAddressKey implements FieldDescriptor {
		PUBLIC_IP(3006000, String.class),
		LOCAL_IPS(3070000, String.class);
		
		public final Class type;
		public final int version;

		private IpAddressKey(int version, Class type) {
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
