package app.schedule;

/** Something to wait for: an event name, or a routine name in the timed subclasses. */
public class RoutineWait {
    public final String name;

    public RoutineWait(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Gives, for example, PeriodicWait{daily}: the subclass and the name.
        return getClass().getSimpleName() + "{" + name + "}";
    }
}
