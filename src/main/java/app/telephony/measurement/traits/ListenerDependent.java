package app.telephony.measurement.traits;

import java.util.Set;

import app.measurement.monitor.ContinuousMonitor;

/**
 * A measurement that needs listeners running before it is performed.
 */
public interface ListenerDependent {
    /**
     * Listeners to start before perform. This matches Measurement's method of the same signature,
     * which returns an empty set.
     */
    Set<ContinuousMonitor> getRequiredListeners();
}
