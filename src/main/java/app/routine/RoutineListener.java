package app.routine;

import java.util.List;

import app.schedule.EventMonitor.Event;

/**
 * Interface definition for a callback to be invoked for routine operations.
 */
public interface RoutineListener {

    /**
     * Callbacks may arrive on any thread; see ThreadedRoutineListener.
     */
    void onNamesLoaded(List<String> names);

    void onErrorCode(int errorCode);

    void onFinished();

    void onEventFired(Event event, String routineName);

    void onRoutineRemoved(String routineName);

    void onStopped();

    void onRoutineLoaded(Routine routine);

    void onCleared();
}
