/*
 * Base for the tasks that MeasurementType hands out: subclasses give their type, the time they
 * need and a perform step driven by an Instruction. By default a measurement returns no result and
 * needs no continuous monitors. A subclass overrides retrieveResult or getRequiredListeners to
 * change that.
 */
package app.telephony.measurement;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

import app.core.sdk.measurement.base.MeasurementTypeProvider;
import app.measurement.Instruction;
import app.measurement.monitor.ContinuousMonitor;
import app.telephony.api.data.result.Result;

/**
 * Base of every measurement run by the routine scheduler.
 */
public abstract class Measurement implements MeasurementTypeProvider, Serializable {
    @Override
    public abstract MeasurementType getType();

    public abstract int getTimeRequired();

    public abstract void perform(Instruction instruction);

    public Result retrieveResult() {
        return null;
    }

    /**
     * Empty hook for subclasses; nothing in this class calls it.
     */
    protected void onResultRequested() {
    }

    public Set<ContinuousMonitor> getRequiredListeners() {
        return Collections.emptySet();
    }
}
