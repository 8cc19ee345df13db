/*
 * Turns one CellInfo into a flat row for storage. describe picks the radio type from the CellInfo
 * subclass and returns six positional values, and the constructor unpacks them by index and adds
 * registration, operator, routine name and the current time. toContentValues writes ten columns by
 * pairing a local array with the CellScanKey ordinals, so describe's positions, that array and the
 * enum order must stay aligned.
 */
package app.telephony.sensors;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;

import app.measurement.Instruction;
import app.network.util.DataUtils;
import app.schedule.EventMonitor.Event;
import app.sdk.data.common.api.field.FieldDescriptor;
import app.telephony.api.data.result.Result;

/** One neighbour cell of a scan: identity and signal of its RAT. */
public class CellScanResult implements Result {
	public String type, operator, routine;
	public boolean registered;
	public Long cellId;
	public Integer areaCode, channel, dbm, level;
	public long timestamp;

	public CellScanResult(Instruction instruction, CellInfo cell, String operator) {
		// Slots 0 to 5 are type, cell id, area code, channel, dBm and level; the casts throw if
		// describe changes that order.
		Object[] description = describe(cell);
		type = (String) description[0];
		cellId = (Long) description[1];
		areaCode = (Integer) description[2];
		channel = (Integer) description[3];
		dbm = (Integer) description[4];
		level = (Integer) description[5];
		registered = cell.isRegistered();
		this.operator = operator;
		routine = instruction.routineName;
		timestamp = System.currentTimeMillis();
	}

	/** RAT name, cell id, area code, channel, dBm and level of a cell (null where the RAT has none). */
	@SuppressLint("NewApi")
	public static Object[] describe(CellInfo cell) {
		// The EARFCN, UARFCN and ARFCN getters need API 24, so older devices store a null channel.
		// For example, an LTE cell with ci 5, tac 7 and earfcn 1300 on API 24 gives {"LTE", 5L, 7,
		// 1300, dBm, level}.
		boolean hasChannel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
		if (cell instanceof CellInfoLte) {
			CellIdentityLte id = ((CellInfoLte) cell).getCellIdentity();
			return row("LTE", (long) id.getCi(), id.getTac(), hasChannel ? id.getEarfcn() : null, ((CellInfoLte) cell).getCellSignalStrength());
		} else if (cell instanceof CellInfoWcdma) {
			CellIdentityWcdma id = ((CellInfoWcdma) cell).getCellIdentity();
			return row("WCDMA", (long) id.getCid(), id.getLac(), hasChannel ? id.getUarfcn() : null, ((CellInfoWcdma) cell).getCellSignalStrength());
		} else if (cell instanceof CellInfoGsm) {
			CellIdentityGsm id = ((CellInfoGsm) cell).getCellIdentity();
			return row("GSM", (long) id.getCid(), id.getLac(), hasChannel ? id.getArfcn() : null, ((CellInfoGsm) cell).getCellSignalStrength());
		} else if (cell instanceof CellInfoCdma) {
			CellIdentityCdma id = ((CellInfoCdma) cell).getCellIdentity();
			// CDMA stores the base station id as cell id and the network id as area code, and has
			// no channel.
			return row("CDMA", (long) id.getBasestationId(), id.getNetworkId(), null, ((CellInfoCdma) cell).getCellSignalStrength());
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell instanceof CellInfoNr) {
			CellIdentityNr id = (CellIdentityNr) ((CellInfoNr) cell).getCellIdentity();
			return row("NR", id.getNci(), id.getTac(), id.getNrarfcn(), ((CellInfoNr) cell).getCellSignalStrength());
		}
		// Any other subclass keeps only its simple class name as type, with the remaining five
		// slots null.
		return new Object[] {cell.getClass().getSimpleName(), null, null, null, null, null};
	}

	private static Object[] row(String rat, Long cid, Integer area, Integer channel, CellSignalStrength signal) {
		// Values the platform marks as unavailable are stored as returned, not turned into null.
		return new Object[] {rat, cid, area, channel, signal.getDbm(), signal.getLevel()};
	}

	@Override
	public Event getExtraInfo() {
		return Event.EMPTY;
	}

	@Override
	public ContentValues toContentValues(ContentValues values) {
		// Entry i belongs to the key with ordinal i, so reordering either side writes values under
		// the wrong names.
		Object[] columns = {type, registered, cellId, areaCode, channel, dbm, level, operator, routine, timestamp};
		for (CellScanKey key : CellScanKey.values()) {
			DataUtils.addToContentValues(values, key.getName(), columns[key.ordinal()]);
		}
		return values;
	}

	public enum CellScanKey implements FieldDescriptor {
		TYPE(String.class), REGISTERED(Boolean.class), CELL_ID(Long.class), AREA_CODE(Integer.class),
		CHANNEL(Integer.class), DBM(Integer.class), LEVEL(Integer.class), OPERATOR(String.class),
		ROUTINE(String.class), TIMESTAMP(Long.class);

		public final Class type;

		CellScanKey(Class type) {
			this.type = type;
		}

		@Override public String getName() { return name(); }

		@Override public Class getType() { return type; }

		@Override public int getVersionAdded() { return 3000000; }
	}
}
