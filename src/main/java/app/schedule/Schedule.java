package app.schedule;

import java.util.ArrayList;
import java.util.List;

import app.schedule.EventMonitor.Event;

/** Time trigger: delay ms after the start event, once the listed events are available. */
public abstract class Schedule implements RoutineTrigger {
    public final Event event;
    public final long delay;
    /**
     * Starts empty; events are added after construction.
     */
    public final List<Event> events = new ArrayList<>();
    /**
     * Not set by the constructor, so it stays null until assigned.
     */
    public String routineName;

    protected Schedule(Event event, long delay) {
        this.event = event;
        this.delay = delay;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + event + ", " + delay + ", " + events + "}";
    }
}
