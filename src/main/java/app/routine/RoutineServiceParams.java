/*
 * Bundles a service action with an optional event, a list of routine names and an SDK method code.
 * These values are set on a ParamsBuilder and copied into the params by build().
 */
package app.routine;

import java.util.List;

import app.schedule.EventMonitor.Event;

public class RoutineServiceParams {

    public String                          mAction;
    public Routine                         mRoutine;
    public Event                       mEvent;
    public List<String>                    mRoutineList;
    public int                             mSdkMethod;

    private RoutineServiceParams(ParamsBuilder builder){
        mAction = builder.action;
        // The builder has no routine field, so mRoutine always starts null and stays null unless a
        // caller sets the public field afterwards.
        mRoutine = null;
        mEvent = builder.event;
        mRoutineList = builder.routineList;
        mSdkMethod = builder.sdkMethod;
    }

    @Override
    public String toString() {
        return "RoutineServiceParams{" +
                "mAction='" + mAction + '\'' +
                ", mRoutine=" + mRoutine +
                ", mEvent=" + mEvent +
                ", mRoutineList=" + mRoutineList +
                ", mSdkMethod=" + mSdkMethod +
                '}';
    }

    public static final class ParamsBuilder {
        public String action;
        public Event event;
        public List<String> routineList;
        public int sdkMethod;

        public ParamsBuilder(String action) {
            this.action = action;
            // sdkMethod stays -10 unless the caller assigns it before build().
            sdkMethod = -10;
        }

        public RoutineServiceParams build() {
            return new RoutineServiceParams(this);
        }

    }

}
