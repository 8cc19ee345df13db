/*
 * Walks a cell list once and builds a semicolon-separated summary of every cell. It also copies
 * the identity and signal values of the first registered cell of a known type into the matching
 * group of the state. LTE, WCDMA, GSM and CDMA each have their own group and validity flag, and
 * the other groups are left as they were. Values whose getters need a newer API level are set to
 * null on older releases.
 */
package app.sdk.data.common.api.field;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;

import java.util.List;

import app.telephony.sensors.CellScanResult;
import app.telephony.sensors.CellTelephonyState;

/** Fills the registered-cell groups of a {@link CellTelephonyState} from a cell list. */
public class CellFieldMapper {
	@SuppressLint("NewApi")
	public void fill(CellTelephonyState state, List<CellInfo> cells) {
		// A null list leaves every field of the state untouched, cellInfoPopulated and cellsInfo
		// included.
		if (cells == null) return;
		int sdk = Build.VERSION.SDK_INT;
		StringBuilder info = new StringBuilder();
		boolean mapped = false;
		for (CellInfo cell : cells) {
			// Each cell adds the entries at indexes 0, 1 and 4 of describe(), joined by colons.
			// Cells after the first are preceded by a semicolon, giving text shaped like
			// "x0:x1:x4;y0:y1:y4".
			Object[] v = CellScanResult.describe(cell);
			if (info.length() > 0) info.append(';');
			info.append(v[0]).append(':').append(v[1]).append(':').append(v[4]);
			// The summary is appended before this check, so unregistered cells and cells after the
			// mapped one still appear in cellsInfo. Only one cell fills the state: with
			// [unregistered LTE, registered GSM, registered LTE], only the GSM group is set.
			if (mapped || !cell.isRegistered()) continue;
			mapped = true;
			if (cell instanceof CellInfoLte) {
				CellIdentityLte id = ((CellInfoLte) cell).getCellIdentity();
				CellSignalStrengthLte s = ((CellInfoLte) cell).getCellSignalStrength();
				state.lteCi = id.getCi();
				state.lteMcc = id.getMcc();
				state.lteMnc = id.getMnc();
				state.ltePci = id.getPci();
				state.lteTac = id.getTac();
				// Each ternary keeps a getter behind the API level it needs (24 here, 28 and 26
				// below), so older releases get null instead of a missing-method error.
				state.lteEarfcn = sdk >= 24 ? id.getEarfcn() : null;
				state.lteConnectionStatus = sdk >= 28 ? cell.getCellConnectionStatus() : null;
				state.lteRsrq = sdk >= 26 ? s.getRsrq() : null;
				state.lteRssnr = sdk >= 26 ? s.getRssnr() : null;
				state.lteTimingAdvance = s.getTimingAdvance();
				state.lteAsu = s.getAsuLevel();
				state.lteDbm = s.getDbm();
				state.lteLevel = s.getLevel();
				state.lteValid = true;
			} else if (cell instanceof CellInfoWcdma) {
				CellIdentityWcdma id = ((CellInfoWcdma) cell).getCellIdentity();
				CellSignalStrengthWcdma s = ((CellInfoWcdma) cell).getCellSignalStrength();
				state.wcdmaCid = id.getCid();
				state.wcdmaLac = id.getLac();
				state.wcdmaMcc = id.getMcc();
				state.wcdmaMnc = id.getMnc();
				state.wcdmaPsc = id.getPsc();
				state.wcdmaUarfcn = sdk >= 24 ? id.getUarfcn() : null;
				state.csWcdmaAsu = s.getAsuLevel();
				state.csWcdmaDbm = s.getDbm();
				state.csWcdmaLevel = s.getLevel();
				state.wcdmaValid = true;
			} else if (cell instanceof CellInfoGsm) {
				CellSignalStrengthGsm s = ((CellInfoGsm) cell).getCellSignalStrength();
				state.gsmMcc = ((CellInfoGsm) cell).getCellIdentity().getMcc();
				state.gsmMnc = ((CellInfoGsm) cell).getCellIdentity().getMnc();
				state.gsmArfcn = sdk >= 24 ? ((CellInfoGsm) cell).getCellIdentity().getArfcn() : null;
				state.gsmBsic = sdk >= 24 ? ((CellInfoGsm) cell).getCellIdentity().getBsic() : null;
				state.gsmAsu = s.getAsuLevel();
				state.gsmDbm = s.getDbm();
				state.gsmLevel = s.getLevel();
				state.gsmSignalValid = true;
			} else if (cell instanceof CellInfoCdma) {
				CellSignalStrengthCdma s = ((CellInfoCdma) cell).getCellSignalStrength();
				state.cdmaAsu = s.getAsuLevel();
				state.cdmaDbm = s.getCdmaDbm();
				state.cdmaEcio = s.getCdmaEcio();
				state.cdmaLevel = s.getCdmaLevel();
				state.evdoDbm = s.getEvdoDbm();
				state.evdoEcio = s.getEvdoEcio();
				state.evdoLevel = s.getEvdoLevel();
				state.evdoSnr = s.getEvdoSnr();
				state.cdmaSignalValid = true;
			} else {
				// A registered cell of any other type clears the flag set above, so a later
				// registered LTE, WCDMA, GSM or CDMA cell can still be mapped.
				mapped = false;
			}
		}
		// An empty list sets this to false and leaves cellsInfo empty, with no group touched.
		state.cellInfoPopulated = !cells.isEmpty();
		state.cellsInfo = info.toString();
	}
}
