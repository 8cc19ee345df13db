/*
 * Implements RoutineListener by wrapping each callback in a ScheduleTask and handing it to the
 * executor instead of calling the delegate directly. When and where the delegate runs therefore
 * depends on that executor. Six callbacks use named task classes that read the delegate back from
 * this listener. onErrorCode and onEventFired use anonymous tasks that capture their arguments.
 * Each task is built with AppContext.context as read when the callback arrives.
 */
package app.routine;

import java.util.List;

import core.util.AppContext;
import app.core.sdk.executor.TaskExecutor;
import app.schedule.EventMonitor.Event;

public class ThreadedRoutineListener implements RoutineListener  {

    public final TaskExecutor executor;
    public final RoutineListener delegate;

    /**
     * The delegate is held by reference, not cloned.
     */
    public ThreadedRoutineListener(TaskExecutor executor, RoutineListener delegate){
        this.executor = executor;
        this.delegate = delegate;
    }

    @Override
    public void onNamesLoaded(final List<String> names) {
        ScheduleTask task = new ThreadedNames(this, AppContext.context, names);
        executor.execute(task);
    }

    @Override
    public void onErrorCode(final int errorCode) {
        // The anonymous task captures errorCode, so the delegate gets the value passed here
        // whenever the executor runs the task.
        ScheduleTask task = new ScheduleTask(AppContext.context) {
            @Override
            public void runScheduled() {
                delegate.onErrorCode(errorCode);
            }
        };

        executor.execute(task);
    }

    @Override
    public void onFinished() {
        ScheduleTask task = new ThreadedFinished(this, AppContext.context);
        executor.execute(task);
    }

    @Override
    public void onEventFired(final Event event, final String routineName) {
        // event and routineName are captured as final locals, so the delegate receives exactly
        // these references.
        ScheduleTask task = new ScheduleTask(AppContext.context) {
            @Override
            public void runScheduled() {
                delegate.onEventFired(event, routineName);
            }
        };

        executor.execute(task);
    }

    @Override
    public void onRoutineRemoved(final String routineName) {
        ScheduleTask task = new ThreadedRemoved(this, AppContext.context, routineName);
        executor.execute(task);
    }

    @Override
    public void onStopped() {
        ScheduleTask task = new ThreadedStopped(this, AppContext.context);
        executor.execute(task);
    }

    @Override
    public void onRoutineLoaded(final Routine routine) {
        ScheduleTask task = new ThreadedLoaded(this, AppContext.context, routine);
        executor.execute(task);
    }

    @Override
    public void onCleared() {
        ScheduleTask task = new ThreadedCleared(this, AppContext.context);
        executor.execute(task);
    }
}
