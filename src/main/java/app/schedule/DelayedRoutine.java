/*
 * A schedule that adds a repeat period, in milliseconds, to the event and initial delay handled by
 * `Schedule`.
 */
package app.schedule;

import app.schedule.EventMonitor.Event;

/** Periodic trigger. */
public class DelayedRoutine extends Schedule {
    public final long period;

    public DelayedRoutine(Event event, long delayMs, long periodMs) {
        super(event, delayMs);
        this.period = periodMs;
    }
}
