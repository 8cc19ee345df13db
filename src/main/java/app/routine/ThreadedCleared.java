package app.routine;

import android.content.Context;

/**
 * Executor task delivering onCleared to the wrapped delegate.
 */
public class ThreadedCleared extends ScheduleTask {

    private final ThreadedRoutineListener listener;

    public ThreadedCleared(ThreadedRoutineListener l, Context c){
        super(c);
        this.listener = l;
    }

    @Override
    public void runScheduled() {
        listener.delegate.onCleared();
    }
}
