package app.routine;

import java.util.List;

import app.schedule.EventMonitor.Event;

/**
 * Runs each named routine again once the event it waited for has fired, in list order.
 */
public class EventWaitTask implements Runnable {

    public final RoutineScheduler           scheduler;
    public final List<String>                      names;
    public final Event                       event;

    public EventWaitTask(RoutineScheduler scheduler, List<String> names, Event event) {
        this.scheduler = scheduler;
        this.names = names;
        this.event = event;
    }

    @Override
    public void run() {
        for (String name : names) {
            scheduler.runTimeBasedMeasurement(event, name);
        }
    }
}
