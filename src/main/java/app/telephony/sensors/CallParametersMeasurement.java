/*
 * Measurement whose perform step snapshots call parameters through CallParametersResult.collect
 * and whose retrieval hands that snapshot back; it declares a need for the call-state listener and
 * reports no required time.
 */
package app.telephony.sensors;

import java.util.HashSet;
import java.util.Set;

import app.telephony.api.data.result.Result;
import app.measurement.Instruction;
import app.telephony.measurement.Measurement;
import app.telephony.measurement.MeasurementType;
import app.telephony.measurement.listeners.CallStateListener;
import app.measurement.monitor.ContinuousMonitor;
import app.telephony.measurement.traits.ListenerDependent;
import app.telephony.measurement.traits.Reflectable;

public class CallParametersMeasurement extends Measurement implements Reflectable, ListenerDependent
{
    public CallParametersResult parameters;

    @Override public int getTimeRequired() { return 0; }

    @Override public MeasurementType getType()
    {
        return MeasurementType.CALL_PARAMETERS;
    }

    @Override public void perform(final Instruction instruction)
    {
        parameters = CallParametersResult.collect();
    }

    @Override public Result retrieveResult()
    {
        onResultRequested();
        // Returns null until perform has run; each later perform replaces the snapshot.
        return parameters;
    }

    @Override public Set<ContinuousMonitor> getRequiredListeners() {
        // Builds a new set on every call, holding only the shared CallStateListener instance.
        Set<ContinuousMonitor> listeners = new HashSet<>();
        listeners.add(CallStateListener.Holder.INSTANCE);
        return listeners;
    }
}
