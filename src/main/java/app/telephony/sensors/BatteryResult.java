/*
 * Holds a battery reading as two ints, plugged and level, and writes them as integer columns named
 * after the BatteryKey constants. Its extra info is always Event.EMPTY.
 */
package app.telephony.sensors;

import android.content.ContentValues;

import app.network.util.DataUtils;
import app.schedule.EventMonitor.Event;
import app.sdk.data.common.api.field.FieldDescriptor;
import app.telephony.api.data.result.Result;

public class BatteryResult implements Result
{
    public int plugged;
    public int level;

    @Override public Event getExtraInfo() { return Event.EMPTY; }

    /**
     * Each value is stored under its enum constant's name, PLUGGED or LEVEL.
     */
    @Override public ContentValues toContentValues(ContentValues contentValues) {
        DataUtils.addToContentValues(contentValues, BatteryKey.PLUGGED.getName(), plugged);
        DataUtils.addToContentValues(contentValues, BatteryKey.LEVEL.getName(), level);
        return contentValues;
    }

    public enum BatteryKey implements FieldDescriptor
    {
        PLUGGED, LEVEL;

        @Override public String getName() { return name(); }

        @Override public Class getType() { return Integer.class; }

        @Override public int getVersionAdded() { return 3000000; }
    }
}
