package app.routine;

import java.util.List;

import app.schedule.EventMonitor.Event;

/**
 * Runs each named routine again once the event it waited for has fired, in list order.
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
            handler.runTimeBasedMeasurement(event, n);
        }
    }
}
