/*
 * Schedule task that, when run, reports the routine name it was built with to the delegate's
 * onRoutineRemoved, reached through its ThreadedRoutineListener.
 */
package app.routine;

import android.content.Context;

public class ThreadedRemoved extends ScheduleTask {

    private final ThreadedRoutineListener listener;
    private final String routineName;

    public ThreadedRemoved(ThreadedRoutineListener listener, Context context, String name) {
        super(context);
        this.listener = listener;
        this.routineName = name;
    }

    @Override
    public void runScheduled() {
        listener.delegate.onRoutineRemoved(routineName);
    }

}
