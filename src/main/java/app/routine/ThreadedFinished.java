package app.routine;

import android.content.Context;

/**
 * Executor task delivering onFinished to the wrapped delegate.
 */
public class ThreadedFinished extends ScheduleTask {

    private final ThreadedRoutineListener listener;

    public ThreadedFinished(ThreadedRoutineListener l, Context c){
        super(c);
        this.listener = l;
    }

    @Override
    public void runScheduled() {
        listener.delegate.onFinished();
    }
}
