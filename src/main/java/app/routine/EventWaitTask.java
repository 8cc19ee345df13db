package app.routine;

import java.util.List;

import app.core.sdk.schedule.EventMonitor.Event;

/**
 * Puts each named routine into waiting for the same event, in list order.
 */
public class EventWaitTask implements Runnable {

    public final RoutineScheduler           handler;
    public final List<String>                      names;
    public final Event                       event;

    public EventWaitTask(RoutineScheduler handler, List<String> names, Event event) {
        this.handler = handler;
        this.names = names;
        this.event = event;
    }

    @Override
    public void run() {
        for (String n : names) {
            handler.waitForEvent(event, n);
        }
    }
}
