/*
 * Holds the figures of one UDP test and writes them into a ContentValues, one entry per UdpKey,
 * each stored under the constant's own name with the matching field's value.
 */
package sdk.collector.core.measurement.udp;

import android.content.ContentValues;

import app.network.util.DataUtils;
import app.schedule.EventMonitor.Event;
import app.sdk.data.common.api.field.FieldDescriptor;
import app.telephony.api.data.result.Result;

/** Packets sent and echoed, loss, mean round trip and jitter of one UDP test. */
public class UdpResult implements Result {
    public Integer packetsSent;
    public Integer packetsReceived;
    public Double lossPercent;
    public Double avgRttMs;
    public Double jitterMs;

    @Override
    public Event getExtraInfo() {
        return Event.EMPTY;
    }

    @Override
    public ContentValues toContentValues(ContentValues cv) {
        // The array must list the values in UdpKey declaration order, because each key picks its
        // value by ordinal. Adding a key means adding its value at the same position here.
        Object[] values = {packetsSent, packetsReceived, lossPercent, avgRttMs, jitterMs};
        for (UdpKey key : UdpKey.values()) {
            DataUtils.addToContentValues(cv, key.getName(), values[key.ordinal()]);
        }
        return cv;
    }

    public enum UdpKey implements FieldDescriptor {
        PACKETS_SENT(Integer.class), PACKETS_RECEIVED(Integer.class), LOSS_PERCENT(Double.class),
        AVG_RTT_MS(Double.class), JITTER_MS(Double.class);

        public final Class type;

        UdpKey(Class type) {
            this.type = type;
        }

        /**
         * Column names are the constant names as written, for example PACKETS_SENT.
         */
        @Override public String getName() { return name(); }
        @Override public Class getType() { return type; }
        @Override public int getVersionAdded() { return 3000000; }
    }
}
