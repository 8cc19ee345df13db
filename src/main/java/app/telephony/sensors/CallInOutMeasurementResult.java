/*
 * Carries a nullable in-call flag and turns it into a call event; it adds no columns to the
 * content values it is given.
 */
package app.telephony.sensors;

import android.content.ContentValues;

import app.telephony.api.data.result.Result;
import app.schedule.EventMonitor.Event;

public class CallInOutMeasurementResult implements Result
{
    public Boolean inCall;

    @Override public Event getExtraInfo() {
        // There are three states: null gives EMPTY, true gives CALL_STARTED and false gives
        // CALL_ENDED, so an unset flag never reads as a call ending.
        return inCall == null ? Event.EMPTY : inCall ? Event.CALL_STARTED : Event.CALL_ENDED;
    }

    @Override public String toString()
    {
        return "CallInOutMeasurementResult{" +
                "Reference: " + super.toString() +
                " ," +
                "mInCall=" + inCall +
                '}';
    }

    @Override public ContentValues toContentValues(ContentValues contentValues) {
        return contentValues;
    }
}
