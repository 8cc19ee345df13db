/*
 * Schedule task that, when run, hands the name list it was built with to the delegate's
 * onNamesLoaded; it keeps that list by reference.
 */
package app.routine;

import android.content.Context;

import java.util.List;

public class ThreadedNames extends ScheduleTask {

    private final List<String> names;
    private final ThreadedRoutineListener listener;

    public ThreadedNames(ThreadedRoutineListener listener, Context context, List<String> names) {
        super(context);
        this.listener = listener;
        this.names = names;
    }

    @Override
    public void runScheduled() {
        listener.delegate.onNamesLoaded(names);
    }

}
