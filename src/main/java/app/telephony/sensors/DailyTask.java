/*
 * Measurement of type DAILY that builds a SimInfoResult from the current subscription source and
 * the telephony manager when performed, and hands it back on request.
 */
package app.telephony.sensors;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.measurement.Instruction;
import app.network.util.SubscriptionSources;
import app.telephony.api.data.result.Result;
import app.telephony.measurement.Measurement;
import app.telephony.measurement.MeasurementType;
import core.util.AppContext;

/** Routine task: the daily SIM and subscription snapshot. */
public class DailyTask extends Measurement {
    /**
     * transient keeps it out of Java serialization; it is null until perform runs.
     */
    private transient SimInfoResult result;

    @Override
    public MeasurementType getType() {
        return MeasurementType.DAILY;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }

    @Override
    public void perform(Instruction instruction) {
        TelephonyManager tm = (TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);
        result = new SimInfoResult(SubscriptionSources.source, tm);
    }

    @Override
    public Result retrieveResult() {
        onResultRequested();
        // Returns null if perform has not run on this object.
        return result;
    }
}
