package app.routine;

import android.content.Context;

/**
 * Executor task delivering onStopped to the wrapped delegate.
 */
public class ThreadedStopped extends ScheduleTask {

    private final ThreadedRoutineListener listener;

    public ThreadedStopped(ThreadedRoutineListener l, Context c){
        super(c);
        this.listener = l;
    }

    @Override
    public void runScheduled() {
        listener.delegate.onStopped();
    }
}
