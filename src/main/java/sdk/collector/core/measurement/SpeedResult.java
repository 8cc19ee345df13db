/*
 * Holds one speed test's three figures and writes them into ContentValues under the names of the
 * SpeedKey constants, which also declare each value's type.
 */
package sdk.collector.core.measurement;

import android.content.ContentValues;

import app.network.util.DataUtils;
import app.schedule.EventMonitor.Event;
import app.sdk.data.common.api.field.FieldDescriptor;
import app.telephony.api.data.result.Result;

/** Download and upload rate (kbit/s) and latency (ms) of one speed test. */
public class SpeedResult implements Result {
    /**
     * Boxed, so each figure stays null until it is set.
     */
    public Double downloadKbps;
    public Double uploadKbps;
    public Long latencyMs;

    @Override
    public Event getExtraInfo() {
        return Event.EMPTY;
    }

    @Override
    public ContentValues toContentValues(ContentValues cv) {
        DataUtils.addToContentValues(cv, SpeedKey.DOWNLOAD_KBPS.getName(), downloadKbps);
        DataUtils.addToContentValues(cv, SpeedKey.UPLOAD_KBPS.getName(), uploadKbps);
        DataUtils.addToContentValues(cv, SpeedKey.LATENCY_MS.getName(), latencyMs);
        return cv;
    }

    public enum SpeedKey implements FieldDescriptor {
        /**
         * Each key is stored under its constant name, such as DOWNLOAD_KBPS, and all three report
         * the same version-added value.
         */
        DOWNLOAD_KBPS(Double.class), UPLOAD_KBPS(Double.class), LATENCY_MS(Long.class);

        public final Class type;

        SpeedKey(Class type) {
            this.type = type;
        }

        @Override public String getName() { return name(); }
        @Override public Class getType() { return type; }
        @Override public int getVersionAdded() { return 3000000; }
    }
}
