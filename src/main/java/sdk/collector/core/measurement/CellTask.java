/*
 * A measurement that captures the serving cell's telephony state in perform and hands it out in
 * retrieveResult. Cell details from getAllCellInfo are added only when location permission is
 * granted; otherwise the state is kept without them.
 */
package sdk.collector.core.measurement;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.measurement.Instruction;
import app.sdk.core.settings.SettingsFlags;
import app.sdk.data.common.api.field.CellFieldMapper;
import app.sdk.data.common.api.network.NetworkTypeDetector;
import app.telephony.api.data.result.Result;
import app.telephony.measurement.Measurement;
import app.telephony.measurement.MeasurementType;
import app.telephony.sensors.CellTelephonyState;
import core.util.AppContext;

/** Routine task: a snapshot of the serving cell. */
public class CellTask extends Measurement {
    private transient CellTelephonyState result;

    @Override
    public MeasurementType getType() {
        return MeasurementType.CELL;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }

    @Override
    public void perform(Instruction instruction) {
        TelephonyManager tm = (TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);
        CellTelephonyState state = new CellTelephonyState(tm, new NetworkTypeDetector());
        // Android requires location permission for getAllCellInfo, so the list is read only after
        // the flag confirms it.
        if (SettingsFlags.Holder.INSTANCE.hasLocationPermission()) {
            new CellFieldMapper().fill(state, tm.getAllCellInfo());
        }
        result = state;
    }

    @Override
    public Result retrieveResult() {
        // Tells the base class first; the result stays null until perform has run.
        onResultRequested();
        return result;
    }
}
