/*
 * Takes a one-off scan of the visible cells and turns each CellInfo into a CellScanResult tagged
 * with one operator code. It passes the whole list to every registered listener and, when the
 * instruction asks for it, stores it. perform sets the static telephonyManager and cellScanResults
 * fields, so every instance shares them and they always hold the most recent scan. Listeners sit
 * in a copy-on-write set, so registering or removing one while a scan is notifying the others is
 * allowed.
 */
package app.telephony.sensors;

import android.content.ContentValues;
import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;

import app.config.AppBootstrap;
import app.measurement.Instruction;
import app.telephony.measurement.Measurement;
import app.telephony.measurement.MeasurementType;
import app.sdk.measurement.DatabaseManager;
import app.core.sdk.measurement.base.MeasurementTypeProvider;
import app.sdk.core.measurement.contracts.ScanResultListener;
import app.sdk.core.settings.SettingsFlags;
import app.sdk.data.common.api.SdkCore;
import app.sdk.data.common.api.field.CellFieldMapper;
import app.telephony.api.data.result.Result;
import core.util.AppContext;

public class CellScanTask extends Measurement implements MeasurementTypeProvider {
	public static TelephonyManager telephonyManager;
	public static List<Result> cellScanResults;
	public static final Set<ScanResultListener> listeners = new CopyOnWriteArraySet<>();

	@Override
	public MeasurementType getType() {
		return MeasurementType.CELL_SCAN;
	}

	@Override
	public void perform(Instruction instruction) {
		Context context = AppContext.context;
		telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = telephonyManager.getNetworkOperator();
		String simOperator = telephonyManager.getSimOperator();
		// Fall back to the SIM operator when the network operator is too short to hold MCC and MNC.
		String operator = networkOperator;
		if (networkOperator.length() < 4) {
			operator = simOperator;
		}

		// Each scan gets a fresh list, so a listener that kept the previous list still sees the
		// earlier results. The copy-on-write list lets readers iterate while results are added.
		cellScanResults = new CopyOnWriteArrayList<>();
		CellInfoCollector collector = new CellInfoCollector(context, SdkCore.getInstance(), SettingsFlags.Holder.INSTANCE, Executors.newSingleThreadExecutor(), new CellFieldMapper(), AppBootstrap.getInstance().config);
		List<CellInfo> cells = collector.getCellInfo(telephonyManager);
		if (!cells.isEmpty()) {
			for (CellInfo cellInfo : cells) {
				CellScanResult result = new CellScanResult(instruction, cellInfo, operator);
				cellScanResults.add(result);
			}
		}

		// Listeners are notified whether or not storing is requested, and also when no cells were
		// found, in which case they receive an empty list.
		for (ScanResultListener listener : listeners) {
			listener.onResults(cellScanResults);
		}

		if (instruction.storeResults) {
			DatabaseManager store = DatabaseManager.getInstance();
			onResultRequested();
			List<Result> results = cellScanResults;
			if (store == null) {
				throw null;
			}

			// Each result writes its columns into a new ContentValues, and that becomes one row of
			// the cell_scan table, so N cells give N rows.
			for (Result result : results) {
				ContentValues values = result.toContentValues(new ContentValues());
				DatabaseManager.database.insert("cell_scan", null, values);
			}
		}

	}

	@Override
	public int getTimeRequired() {
		return 0;
	}
}
