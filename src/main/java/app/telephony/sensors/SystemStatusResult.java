/*
 * Holds nullable system-status readings and writes each one, null included, under its
 * SystemStatusKey column name. It implements Serializable, and getExtraInfo returns null rather
 * than an event.
 */
package app.telephony.sensors;

import android.content.ContentValues;

import java.io.Serializable;

import app.telephony.api.data.result.Result;
import app.schedule.EventMonitor.Event;
import app.sdk.data.common.api.field.FieldDescriptor;
import app.network.util.DataUtils;

public class SystemStatusResult implements Result, Serializable
{
    /**
     * Null means the reading was unavailable, and each field keeps that null through to its
     * column.
     */
    public Boolean foregroundAppProcess;
    public Boolean deviceIdle, powerSaveMode;
    public Boolean appInactive;
    public Integer appStandbyBucket;

    @Override public ContentValues toContentValues(ContentValues contentValues)
    {
        // Iterates all five keys, so every column is written on each call even when its value is
        // null.
        for(SystemStatusKey key : SystemStatusKey.values())
        {
            String field = key.getName();
            Object value = null;

            switch(key)
            {
                case FOREGROUND_APP_PROCESS:
                    value = foregroundAppProcess;
                    break;
                case IS_DEVICE_IDLE:
                    value = deviceIdle;
                    break;
                case IS_POWER_SAVE_MODE:
                    value = powerSaveMode;
                    break;
                case IS_APP_INACTIVE:
                    value = appInactive;
                    break;
                case APP_STANDBY_BUCKET:
                    value = appStandbyBucket;
                    break;
            }

            DataUtils.addToContentValues(contentValues, field, value);
        }

        return contentValues;
    }

    @Override public Event getExtraInfo() {
        // Returns null, not Event.EMPTY, so callers must handle a missing event.
        return null;
    }

    public enum SystemStatusKey implements FieldDescriptor {
        /**
         * Each constant pairs the version its column was added in with the column's value type.
         */
        FOREGROUND_APP_PROCESS(3035000, Boolean.class),
        IS_DEVICE_IDLE(3035000, Boolean.class), IS_POWER_SAVE_MODE(3035000, Boolean.class),
        IS_APP_INACTIVE(3050000, Boolean.class),
        APP_STANDBY_BUCKET(3036000, Integer.class);

        public final Class type;
        public final int version;

        SystemStatusKey(int version, Class type) {
            this.type = type;
            this.version = version;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override public Class getType() { return type; }

        @Override public int getVersionAdded() { return version; }
    }
}
