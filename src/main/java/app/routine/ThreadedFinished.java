/*
 * Schedule task that, when run, calls onFinished() on the delegate of the ThreadedRoutineListener
 * it was given.
 */
package app.routine;

import android.content.Context;

public class ThreadedFinished extends ScheduleTask {

    private final ThreadedRoutineListener listener;

    public ThreadedFinished(ThreadedRoutineListener listener, Context context){
        super(context);
        this.listener = listener;
    }

    @Override
    public void runScheduled() {
        listener.delegate.onFinished();
    }
}
