/*
 * Schedule task that, when run, calls onCleared() on the delegate of the ThreadedRoutineListener
 * it was given.
 */
package app.routine;

import android.content.Context;

public class ThreadedCleared extends ScheduleTask {

    private final ThreadedRoutineListener listener;

    public ThreadedCleared(ThreadedRoutineListener listener, Context context){
        super(context);
        this.listener = listener;
    }

    @Override
    public void runScheduled() {
        listener.delegate.onCleared();
    }
}
