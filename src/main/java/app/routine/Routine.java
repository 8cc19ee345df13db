/*
 * Holds a routine's name, measurement, trigger, interrupter conditions and save flag, and is
 * assembled through the nested Builder. Builder.build() copies the routine name into a delayed or
 * one-shot trigger, then refuses to build without both a measurement and a trigger. Equality and
 * hashing use only name and save, so two routines with the same name and save flag compare equal
 * whatever their measurement or schedule.
 */
package app.routine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.condition.Condition;
import app.core.sdk.measurement.base.MeasurementTypeProvider;
import app.schedule.DelayedRoutine;
import app.schedule.OneShotRoutine;
import app.schedule.RoutineTrigger;

public class Routine implements Serializable {

    public final String                        name;
    public final MeasurementTypeProvider        measurement;
    public final RoutineTrigger                     schedule;
    /**
     * Not final, and the constructor stores the builder's own list object, so changes made through
     * either reference show in both.
     */
    public List<Condition>             interrupters;
    public final boolean                       save;

    private Routine(Builder builder){
        this.name = builder.name;
        this.measurement = builder.measurement;
        this.schedule = builder.schedule;
        this.interrupters = builder.interrupters;
        this.save = builder.save;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Routine routine = (Routine) o;

        // True when the save flags match and the names are both null or equal by equals();
        // measurement, schedule and interrupters play no part, which keeps this consistent with
        // hashCode.
        return save == routine.save && !(name != null ? !name.equals(routine.name) : routine.name != null);

    }

    @Override
    public int hashCode() {
        int result = save ? 1 : 0;
        // Example: save true and name "a" give 31 * 1 + 97 = 128.
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }


    @Override
    public String toString() {
        return "Routine{" +
                "save=" + save +
                ", name='" + name +
                ", measurement=" + measurement +
                ", schedule=" + schedule +
                ", interrupters=" + interrupters +
                '}';
    }

    public static class Builder {
        public String name;
        public MeasurementTypeProvider measurement;
        public RoutineTrigger schedule;
        public final List<Condition> interrupters;
        public boolean save;

        public Builder(){
            // The interrupter list starts empty and final, so callers add conditions to it rather
            // than replace it; save defaults to true.
            interrupters = new ArrayList<>();
            save = true;
        }

        public Routine build() throws RuntimeException{
            // The name is copied into the trigger before the null check below, so the trigger is
            // named even when build then throws, and a null name is copied as null.
            if(schedule instanceof DelayedRoutine){
                ((DelayedRoutine)schedule).routineName = name;
            }

            if(schedule instanceof OneShotRoutine){
                ((OneShotRoutine)schedule).routineName = name;
            }

            // Only measurement and schedule are required; a missing one throws
            // NullPointerException, which is a RuntimeException as declared.
            if (measurement != null && schedule != null) {
                return new Routine(this);
            } else {
                throw new NullPointerException();
            }
        }
    }




}
