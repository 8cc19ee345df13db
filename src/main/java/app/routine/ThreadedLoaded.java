/*
 * Schedule task that, when run, passes the routine it was built with to the delegate's
 * onRoutineLoaded, reached through its ThreadedRoutineListener.
 */
package app.routine;

import android.content.Context;

public class ThreadedLoaded extends ScheduleTask {

    private final Routine routine;
    private final ThreadedRoutineListener listener;

    public ThreadedLoaded(ThreadedRoutineListener listener, Context context, Routine routine){
        super(context);
        this.listener = listener;
        this.routine = routine;
    }

    @Override
    public void runScheduled() {
        listener.delegate.onRoutineLoaded(routine);
    }
}
