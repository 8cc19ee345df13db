/*
 * A concrete Schedule that adds nothing, fixing a start event and a delay in milliseconds.
 */
package app.schedule;

import app.schedule.EventMonitor.Event;

/** One-shot trigger. */
public class OneShotRoutine extends Schedule {
    public OneShotRoutine(Event event, long delayMs) {
        super(event, delayMs);
    }
}
