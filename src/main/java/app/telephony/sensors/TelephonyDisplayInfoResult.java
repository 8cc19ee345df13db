/*
 * Holds the display network type and override network type as nullable integers in a static
 * instance. DisplayInfoListener creates that instance on its first report and overwrites its
 * fields afterwards. Until then instance is null, and once set, readers see the latest values
 * rather than a copy.
 */
package app.telephony.sensors;

import android.content.ContentValues;

import app.network.util.DataUtils;
import app.schedule.EventMonitor.Event;
import app.sdk.data.common.api.field.FieldDescriptor;
import app.telephony.api.data.result.Result;

/** Shared result that the display info listener keeps up to date. */
public class TelephonyDisplayInfoResult implements Result
{
    /**
     * Stays set after the listener stops, so its last values remain readable.
     */
    public static TelephonyDisplayInfoResult instance;

    public Integer networkType, overrideNetworkType;

    @Override public Event getExtraInfo() { return Event.EMPTY; }

    @Override public ContentValues toContentValues(ContentValues contentValues) {
        DataUtils.addToContentValues(contentValues, DisplayInfoKey.DISPLAY_NETWORK_TYPE.getName(), networkType);
        DataUtils.addToContentValues(contentValues, DisplayInfoKey.OVERRIDE_NETWORK_TYPE.getName(), overrideNetworkType);
        return contentValues;
    }

    public enum DisplayInfoKey implements FieldDescriptor
    {
        DISPLAY_NETWORK_TYPE, OVERRIDE_NETWORK_TYPE;

        @Override public String getName() { return name(); }

        @Override public Class getType() { return Integer.class; }

        @Override public int getVersionAdded() { return 3000000; }
    }
}
