package app.schedule;

/** A repeating wait: the routine runs delay ms from now, then every period ms. */
public class PeriodicWait extends RoutineWait {
    public final long delay;
    public final long period;

    /**
     * Here the name is the routine name, not an event name.
     */
    public PeriodicWait(String routineName, long delay, long period) {
        super(routineName);
        this.delay = delay;
        this.period = period;
    }
}
