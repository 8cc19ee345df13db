/*
 * Schedule task that, when run, calls onStopped() on the delegate of the ThreadedRoutineListener
 * it was given.
 */
package app.routine;

import android.content.Context;

public class ThreadedStopped extends ScheduleTask {

    private final ThreadedRoutineListener listener;

    public ThreadedStopped(ThreadedRoutineListener listener, Context context){
        super(context);
        this.listener = listener;
    }

    @Override
    public void runScheduled() {
        listener.delegate.onStopped();
    }
}
