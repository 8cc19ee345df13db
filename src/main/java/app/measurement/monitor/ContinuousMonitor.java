package app.measurement.monitor;

/**
 * A listener that runs while routines need it.
 */
public interface ContinuousMonitor {
    /**
     * Begins listening; stop ends what start began.
     */
    void start();

    void stop();
}
