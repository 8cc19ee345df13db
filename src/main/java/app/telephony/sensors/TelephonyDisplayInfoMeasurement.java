/*
 * Measurement that starts the shared display-info listener on API 30 and later and returns a
 * single process-wide TelephonyDisplayInfoResult. That result is created on first retrieval and
 * shared by every instance of this measurement.
 */
package app.telephony.sensors;

import android.os.Build;

import java.util.HashSet;
import java.util.Set;

import app.telephony.api.data.result.Result;
import app.measurement.Instruction;
import app.telephony.measurement.Measurement;
import app.telephony.measurement.MeasurementType;
import app.telephony.measurement.listeners.DisplayInfoListener;
import app.measurement.monitor.ContinuousMonitor;
import app.telephony.measurement.traits.ListenerDependent;
import app.telephony.measurement.traits.Reflectable;

public class TelephonyDisplayInfoMeasurement extends Measurement implements Reflectable, ListenerDependent
{
    @Override public MeasurementType getType()
    {
        return MeasurementType.TELEPHONY_DISPLAY_INFO;
    }

    @Override public int getTimeRequired() { return 0; }

    @Override public void perform(final Instruction instruction)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) DisplayInfoListener.Holder.INSTANCE.start();
    }

    @Override public Result retrieveResult()
    {
        onResultRequested();

        // The instance is a static field, so a result created here is seen by all later
        // retrievals, whichever measurement asks.
        if (TelephonyDisplayInfoResult.instance == null)
            TelephonyDisplayInfoResult.instance = new TelephonyDisplayInfoResult();

        return TelephonyDisplayInfoResult.instance;
    }

    @Override public Set<ContinuousMonitor> getRequiredListeners() {
        // A new set on each call, holding only the DisplayInfoListener singleton.
        Set<ContinuousMonitor> listeners = new HashSet<>();
        listeners.add(DisplayInfoListener.Holder.INSTANCE);
        return listeners;
    }
}
