/*
 * Exercises the telephony-side results against state set through Robolectric shadows: serving-cell
 * and SIM snapshots, the neighbour cell scan with its listeners and table rows, system status, IP
 * address columns, physical channel and display info, call state, event-only results and the
 * intensive-data check. Most tests create a measurement from its MeasurementType, call perform and
 * read retrieveResult; some build the result types directly. Static state is shared between tests,
 * namely AppContext.context, the DatabaseManager handle, CellScanTask listeners and the listener
 * singletons, so each test resets or removes what it adds.
 */
package app.telephony.sensors;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.SubscriptionInfo;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTrafficStats;

import app.measurement.Instruction;
import app.network.util.SubscriptionSources;
import app.schedule.EventMonitor.Event;
import app.sdk.core.measurement.contracts.ScanResultListener;
import app.sdk.data.common.api.field.CellFieldMapper;
import app.sdk.data.common.api.network.NetworkTypeDetector;
import app.sdk.measurement.DatabaseManager;
import app.telephony.api.data.result.Result;
import app.telephony.api.model.SubscriptionProvider;
import app.telephony.measurement.Measurement;
import app.telephony.measurement.MeasurementType;
import app.telephony.measurement.listeners.CallStateListener;
import app.telephony.measurement.listeners.DisplayInfoListener;
import core.util.AppContext;

/** Telephony, SIM, cell-scan and system-state measurements, on state set through Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TelephonyMeasurementsTest {
    private Application app;
    private TelephonyManager tm;
    /**
     * Shadow of tm, used to set operator, cell, call and display state that the measurements then
     * read back.
     */
    private ShadowTelephonyManager stm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test gets a new Robolectric application, so the static context is pointed at it
        // before any measurement runs.
        AppContext.context = app;
        // Clears the static database handle kept from an earlier test; the cell-scan test calls
        // DatabaseManager.getInstance() before it queries the table.
        DatabaseManager.database = null;
        tm = app.getSystemService(TelephonyManager.class);
        stm = shadowOf(tm);
    }

    /**
     * Builds an LTE cell with fixed MCC 310, MNC 260, PCI 7, TAC 99 and EARFCN 6300; only the cell
     * id, RSRP and registered flag vary between calls.
     */
    private static CellInfo lte(int ci, int rsrp, boolean registered) {
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260").setCi(ci).setPci(7).setTac(99).setEarfcn(6300).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-10).setRssnr(12).setTimingAdvance(3).build())
                .build();
    }

    /**
     * perform runs synchronously here and the result is read straight after it; the Instruction
     * carries the routine name "test" and the flag false.
     */
    private static Result run(MeasurementType type) {
        Measurement m = type.getMeasurement();
        m.perform(new Instruction("test", type, false));
        return m.retrieveResult();
    }

    @Test
    public void servingCellSnapshot() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, READ_PHONE_STATE);
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(55, 777);
        stm.setCellLocation(location);
        stm.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        stm.setNetworkOperator("310260");
        // Writes the global mobile_data setting, which the snapshot is expected to report as
        // DATA_ENABLED true.
        Settings.Global.putInt(app.getContentResolver(), "mobile_data", 1);

        CellTelephonyState state = new CellTelephonyState(tm, new NetworkTypeDetector());
        // The mapper fills the state from the given cell list, in the list's order; the registered
        // cell comes first.
        new CellFieldMapper().fill(state, Arrays.asList(lte(1234, -95, true), lte(99, -110, false)));
        ContentValues cv = state.toContentValues(new ContentValues());

        // The full column count is pinned, so adding or removing a column in the snapshot requires
        // changing this number.
        assertEquals(66, cv.size());
        assertEquals(777, (int) cv.getAsInteger("GSM_CID"));
        assertEquals(1234, (int) cv.getAsInteger("LTE_CI"));
        assertEquals(-95, (int) cv.getAsInteger("CS_LTE_DBM"));
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, (int) cv.getAsInteger("NETWORK_TYPE_INT"));
        assertEquals("310260", cv.getAsString("NETWORK_ID"));
        assertEquals(Boolean.TRUE, cv.getAsBoolean("DATA_ENABLED"));
        // CELLS_INFO joins one TYPE:CI:RSRP entry per cell with ";", in list order.
        assertEquals("LTE:1234:-95;LTE:99:-110", cv.getAsString("CELLS_INFO"));
        assertEquals(Event.EMPTY, state.getExtraInfo());
        // groups whose valid flag is unset: null, written as ""
        assertNull(state.getValue(CellTelephonyState.TelephonyKey.CS_GSM_DBM));
        assertEquals("", cv.getAsString("CDMA_LAT"));
        assertEquals("", cv.getAsString("WCDMA_CID"));
    }

    /**
     * Only READ_PHONE_STATE is granted, so the GSM cell location set below is expected to be
     * ignored.
     */
    @Test
    public void withoutLocationPermissionCellGroupsStayNull() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(55, 777);
        stm.setCellLocation(location);

        CellTelephonyState state = new CellTelephonyState(tm, new NetworkTypeDetector());
        // A null cell list is accepted; the LTE fields then stay null and CI_POPULATED is false
        // rather than null.
        new CellFieldMapper().fill(state, null);

        assertNull(state.getValue(CellTelephonyState.TelephonyKey.GSM_CID));
        assertNull(state.getValue(CellTelephonyState.TelephonyKey.LTE_CI));
        assertEquals(false, state.getValue(CellTelephonyState.TelephonyKey.CI_POPULATED));
    }

    @Test
    public void simSnapshot() {
        // SubscriptionSources.source is shared state, and its repository's SubscriptionManager is
        // the instance whose shadow is configured below.
        SubscriptionProvider provider = SubscriptionSources.source;
        SubscriptionInfo sim = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(3).setMcc("310")
                .setMnc("260").setCarrierName("Carrier").setDisplayName("Work").setSimSlotIndex(1).setIsEmbedded(true)
                .buildSubscriptionInfo();
        shadowOf(provider.getRepository(app).subscriptionManager).setActiveSubscriptionInfoList(Collections.singletonList(sim));
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(3);
        ShadowSubscriptionManager.setDefaultSubscriptionId(3);
        // The voice default points at id 4, which is not the active SIM, so SB_IS_VOICE_SIM is
        // expected to be false while the data and default flags are true.
        ShadowSubscriptionManager.setDefaultVoiceSubscriptionId(4);

        // READ_PHONE_STATE is not granted yet, so the count is expected to be 0 and the list and
        // id columns to be empty strings.
        ContentValues denied = new SimInfoResult(provider, tm).toContentValues(new ContentValues());
        assertEquals(0, (int) denied.getAsInteger("SB_ACTIVE_COUNT"));
        assertEquals("", denied.getAsString("SB_MCCMNC_LIST"));
        assertEquals("", denied.getAsString("SB_ID"));

        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        ContentValues cv = new SimInfoResult(provider, tm).toContentValues(new ContentValues());
        assertEquals(15, cv.size());
        assertEquals(1, (int) cv.getAsInteger("SB_ACTIVE_COUNT"));
        // The MCC and MNC are joined into one entry, and the list is written as a JSON array
        // string.
        assertEquals("[\"310260\"]", cv.getAsString("SB_MCCMNC_LIST"));
        assertEquals(3, (int) cv.getAsInteger("SB_ID"));
        assertEquals(Boolean.TRUE, cv.getAsBoolean("SB_IS_DEFAULT_SIM"));
        assertEquals(Boolean.TRUE, cv.getAsBoolean("SB_IS_DATA_SIM"));
        assertEquals(Boolean.FALSE, cv.getAsBoolean("SB_IS_VOICE_SIM"));
        assertEquals("Carrier", cv.getAsString("SB_CARRIER_NAME"));
        assertEquals("310260", cv.getAsString("SB_NETWORK_ID"));
        assertEquals(Boolean.TRUE, cv.getAsBoolean("SB_IS_EMBEDDED"));
    }

    @Test
    public void neighbourScanGoesToListenersAndCellScanTable() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // The network operator differs from the SIM operator; the row check further down expects
        // OPERATOR to hold the SIM value "310260".
        stm.setNetworkOperator("31");
        stm.setSimOperator("310260");
        // The shadow hands these cells to cell-info update callbacks, so they make up the scan
        // result.
        stm.setCallbackCellInfos(Arrays.asList(lte(1234, -95, true), lte(99, -110, false)));
        List<List<Result>> heard = new ArrayList<>();
        ScanResultListener listener = heard::add;
        // CellScanTask.listeners is static; the finally block removes this listener so later tests
        // do not add to heard.
        CellScanTask.listeners.add(listener);
        try {
            run(MeasurementType.CELL_SCAN);
            // The first scan reaches the listener with one result per cell, two in all.
            assertEquals(2, heard.get(0).size());
            DatabaseManager.getInstance();
            long before = DatabaseUtils.queryNumEntries(DatabaseManager.database, "cell_scan");
            // Run with the routine name "location" and the flag true; the rows checked below carry
            // ROUTINE "location".
            MeasurementType.CELL_SCAN.getMeasurement().perform(new Instruction("location", MeasurementType.CELL_SCAN, true));
            try (Cursor c = DatabaseManager.database.query("cell_scan", null, null, null, null, null, "_id")) {
                assertEquals(before + 2, c.getCount());
                // Rows are ordered by _id, so the position equal to the earlier count is the first
                // row this scan added, the registered cell 1234.
                c.moveToPosition((int) before);
                assertEquals("LTE", c.getString(c.getColumnIndexOrThrow("TYPE")));
                assertEquals(1234, c.getLong(c.getColumnIndexOrThrow("CELL_ID")));
                assertEquals(1, c.getInt(c.getColumnIndexOrThrow("REGISTERED")));
                assertEquals("310260", c.getString(c.getColumnIndexOrThrow("OPERATOR")));
                assertEquals("location", c.getString(c.getColumnIndexOrThrow("ROUTINE")));
            }
            // without location permission the scan is empty, and listeners still hear it
            shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
            run(MeasurementType.CELL_SCAN);
            // Three scans have run, so this is the third list the listener received, and it is
            // expected to be empty.
            assertEquals(3, heard.size());
            assertTrue(heard.get(2).isEmpty());
        } finally {
            CellScanTask.listeners.remove(listener);
        }
    }

    @Test
    public void systemStatus() {
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIsDeviceIdleMode(true);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));

        // Power-save and device-idle are set through the PowerManager shadow, and this app's
        // process is listed as foreground.
        Result result = run(MeasurementType.SYSTEM_STATUS);
        ContentValues cv = result.toContentValues(new ContentValues());
        assertEquals(5, cv.size());
        assertEquals(Boolean.TRUE, cv.getAsBoolean("FOREGROUND_APP_PROCESS"));
        assertEquals(Boolean.TRUE, cv.getAsBoolean("IS_POWER_SAVE_MODE"));
        assertEquals(Boolean.TRUE, cv.getAsBoolean("IS_DEVICE_IDLE"));
        // Unlike most results here, system status is expected to carry a null event rather than
        // Event.EMPTY.
        assertNull(result.getExtraInfo());
    }

    @Test
    public void ipAddressResultAndTableSql() {
        IpAddressInfo info = new IpAddressInfo();
        info.publicIp = "203.0.113.7";
        ContentValues cv = info.toContentValues(new ContentValues());
        assertEquals("203.0.113.7", cv.getAsString("PUBLIC_IP"));
        // localIps was not set, and the unset column is written as an empty string rather than
        // left out.
        assertEquals("", cv.getAsString("LOCAL_IPS"));
        assertEquals("PUBLIC_IP TEXT,LOCAL_IPS TEXT", IpAddressInfo.getFieldSpec());
        assertEquals(Collections.singletonList("alter table public_ip add column LOCAL_IPS TEXT"),
                IpAddressInfo.getAlterTableStatements(3006000, 3078000, "public_ip"));
        assertEquals(Event.EMPTY, info.getExtraInfo());
    }

    @Test
    public void physicalChannelConfigColumnsWrittenEmpty() {
        ContentValues cv = run(MeasurementType.TELEPHONY_PHYSICAL_CHANNEL_CONFIG).toContentValues(new ContentValues());
        // With nothing supplied, both physical channel columns are still present and written as
        // empty strings.
        assertEquals(2, cv.size());
        assertEquals("", cv.getAsString("PHYSICAL_CHANNEL_CONFIG_STRING"));
        assertEquals("", cv.getAsString("PHYSICAL_CHANNEL_CONFIG_TIMESTAMP"));
    }

    @Test
    public void displayInfoFromListener() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        Measurement m = MeasurementType.TELEPHONY_DISPLAY_INFO.getMeasurement();
        assertTrue(m.getRequiredListeners().contains(DisplayInfoListener.Holder.INSTANCE));
        try {
            m.perform(null);
            // The display info is set after perform; the shadow passes it to registered callbacks,
            // and the result read afterwards is expected to reflect it.
            stm.setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(
                    TelephonyManager.NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA));
            ContentValues cv = m.retrieveResult().toContentValues(new ContentValues());
            assertEquals(TelephonyManager.NETWORK_TYPE_LTE, (int) cv.getAsInteger("DISPLAY_NETWORK_TYPE"));
            assertEquals(TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA, (int) cv.getAsInteger("OVERRIDE_NETWORK_TYPE"));
        } finally {
            // The listener is a shared singleton, so it is stopped even when an assertion throws.
            DisplayInfoListener.Holder.INSTANCE.stop();
        }
    }

    @Test
    public void callParameters() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        Measurement m = MeasurementType.CALL_PARAMETERS.getMeasurement();
        assertTrue(m.getRequiredListeners().contains(CallStateListener.Holder.INSTANCE));
        // The listener is started before the call state changes so it observes the OFFHOOK and
        // IDLE transitions.
        CallStateListener.Holder.INSTANCE.start();
        try {
            stm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
            ContentValues during = run(MeasurementType.CALL_PARAMETERS).toContentValues(new ContentValues());
            stm.setCallState(TelephonyManager.CALL_STATE_IDLE);
            ContentValues after = run(MeasurementType.CALL_PARAMETERS).toContentValues(new ContentValues());
            assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, (int) during.getAsInteger("CALL_STATE"));
            assertEquals(TelephonyManager.CALL_STATE_IDLE, (int) after.getAsInteger("CALL_STATE"));
            assertTrue(during.getAsLong("LAST_CALL_START") > 0);
            // LAST_CALL_END is expected to be no earlier than the start recorded while the call
            // was off-hook.
            assertTrue(after.getAsLong("LAST_CALL_END") >= during.getAsLong("LAST_CALL_START"));
        } finally {
            CallStateListener.Holder.INSTANCE.stop();
        }
    }

    @Test
    public void eventOnlyResults() {
        CallInOutMeasurementResult call = new CallInOutMeasurementResult();
        // A new call result with inCall untouched reports EMPTY; setting inCall to true or false
        // switches it to the started or ended event.
        assertEquals(Event.EMPTY, call.getExtraInfo());
        call.inCall = true;
        assertEquals(Event.CALL_STARTED, call.getExtraInfo());
        call.inCall = false;
        assertEquals(Event.CALL_ENDED, call.getExtraInfo());
        PowerConnectionMeasurement power = new PowerConnectionMeasurement();
        // plugged left at its default reads as disconnected; any value set to BATTERY_PLUGGED_USB
        // reads as connected.
        assertEquals(Event.POWER_DISCONNECTED, power.getExtraInfo());
        power.plugged = BatteryManager.BATTERY_PLUGGED_USB;
        assertEquals(Event.POWER_CONNECTED, power.getExtraInfo());
    }

    @Test
    public void intensiveDataCheck() {
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        Result state = run(MeasurementType.CHECK_INTENSIVE_DATA_TRANSFER);
        // The return value is ignored; the assertions below expect each later call to judge the
        // traffic since the previous call.
        state.getExtraInfo();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // One second passes with the byte counts unchanged, so the transfer is expected to be off.
        assertEquals(Event.INTENSIVE_DATA_TRANSFER_OFF, state.getExtraInfo());
        ShadowTrafficStats.setTotalRxBytes(501000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Receive bytes grow by 500000 within one clock second, which the test expects to switch
        // the state on.
        assertEquals(Event.INTENSIVE_DATA_TRANSFER_ON, state.getExtraInfo());
    }
}
