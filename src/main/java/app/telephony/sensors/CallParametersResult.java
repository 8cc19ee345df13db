/*
 * Copies the call state and the last call start and end times out of the CallStateListener
 * singleton, then writes them as one integer and two long columns named after the
 * CallParametersKey constants. A collected result keeps the values it read and does not follow
 * later changes of the listener.
 */
package app.telephony.sensors;

import android.content.ContentValues;

import app.network.util.DataUtils;
import app.schedule.EventMonitor.Event;
import app.sdk.data.common.api.field.FieldDescriptor;
import app.telephony.api.data.result.Result;
import app.telephony.measurement.listeners.CallStateListener;

/** Snapshot of the call state listener's state and last call times. */
public class CallParametersResult implements Result
{
    public int callState;
    public long lastCallStart, lastCallEnd;

    /**
     * The three volatile fields are read one at a time without a lock, so a state change in
     * between can pair a new state with older times. Each time stays 0 until the listener has seen
     * the matching transition.
     */
    public static CallParametersResult collect() {
        CallStateListener listener = CallStateListener.Holder.INSTANCE;
        CallParametersResult result = new CallParametersResult();
        result.callState = listener.callState;
        result.lastCallStart = listener.lastCallStart;
        result.lastCallEnd = listener.lastCallEnd;
        return result;
    }

    @Override public Event getExtraInfo() { return Event.EMPTY; }

    @Override public ContentValues toContentValues(ContentValues contentValues) {
        DataUtils.addToContentValues(contentValues, CallParametersKey.CALL_STATE.getName(), callState);
        DataUtils.addToContentValues(contentValues, CallParametersKey.LAST_CALL_START.getName(), lastCallStart);
        DataUtils.addToContentValues(contentValues, CallParametersKey.LAST_CALL_END.getName(), lastCallEnd);
        return contentValues;
    }

    public enum CallParametersKey implements FieldDescriptor
    {
        CALL_STATE(Integer.class), LAST_CALL_START(Long.class), LAST_CALL_END(Long.class);

        public final Class type;

        CallParametersKey(Class type) { this.type = type; }

        @Override public String getName() { return name(); }

        @Override public Class getType() { return type; }

        @Override public int getVersionAdded() { return 3000000; }
    }
}
