package app.routine;

import android.content.Context;

/**
 * Executor task reporting the removed routine name to the delegate.
 */
public class ThreadedRemoved extends ScheduleTask {

    private final ThreadedRoutineListener listener;
    private final String routineName;

    public ThreadedRemoved(ThreadedRoutineListener l, Context c, String name) {
        super(c);
        this.listener = l;
        this.routineName = name;
    }

    @Override
    public void runScheduled() {
        listener.delegate.onRoutineRemoved(routineName);
    }

}
