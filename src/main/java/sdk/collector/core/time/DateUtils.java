/*
 * Computes the wait from a given instant to the next 03:00 in the default time zone.
 */
package sdk.collector.core.time;

import java.util.Calendar;

public class DateUtils {

    /** The delay in ms from nowMs to the next local 03:00. */
    public static long getDelayToDailyStart(long nowMs) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(nowMs);
        c.set(Calendar.HOUR_OF_DAY, 3);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // At exactly 03:00:00.000 the time counts as passed, so the delay is a full day ahead,
        // never zero.
        if (c.getTimeInMillis() <= nowMs) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTimeInMillis() - nowMs;
    }
}
