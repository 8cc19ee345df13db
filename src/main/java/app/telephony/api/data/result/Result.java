package app.telephony.api.data.result;

import android.content.ContentValues;

import app.schedule.EventMonitor;

/**
 * A measurement result: the event it raises and its columns.
 */
public interface Result {
    /**
     * The event this result raises; results here return Event.EMPTY when they raise none.
     */
    EventMonitor.Event getExtraInfo();

    /**
     * Adds this result's columns to the given values and returns the same object.
     */
    ContentValues toContentValues(ContentValues contentValues);
}
