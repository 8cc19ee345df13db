package app.core.sdk.schedule;

import app.schedule.RoutineWait;

/** A one-shot wait: the routine runs once, delay ms from now. */
public class DelayWait extends RoutineWait {
    /**
     * In milliseconds; the routine runs once after it, not repeatedly.
     */
    public final long delay;

    public DelayWait(String routineName, long delay) {
        super(routineName);
        this.delay = delay;
    }
}
