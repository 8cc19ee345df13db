/*
 * Owns the results database "measurements", whose schema comes entirely from TABLES: each entry
 * names a table and gives the descriptors of its columns. getInstance() opens the shared static
 * handle on first use or after it was closed. Opening makes SQLiteOpenHelper create every table on
 * a fresh file, or run onUpgrade when VERSION is higher than the stored version. Callers read the
 * static database field once getInstance() has run.
 */
package app.sdk.measurement;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import app.network.util.DataUtils;
import app.sdk.data.common.api.field.FieldDescriptor;
import core.util.AppContext;

/** The results database `measurements`: one table per stored result type. */
public class DatabaseManager {
    /** The highest versionAdded of any column. */
    public static final int VERSION = 3078000;

    /** Result tables: name -> columns. Each result type adds one line: TABLES.put(name, Key.values()). */
    public static final Map<String, FieldDescriptor[]> TABLES = new LinkedHashMap<>();
    static {
        // The LinkedHashMap keeps this order, so tables are created and upgraded in the order
        // listed. A second put with the same name would replace the earlier columns.
        TABLES.put("cell", app.telephony.sensors.CellTelephonyState.TelephonyKey.values());
        TABLES.put("cell_scan", app.telephony.sensors.CellScanResult.CellScanKey.values());
        TABLES.put("daily", app.telephony.sensors.SimInfoResult.SimInfoKey.values());
        TABLES.put("public_ip", app.telephony.sensors.IpAddressInfo.IpAddressKey.values());
        TABLES.put("system_status", app.telephony.sensors.SystemStatusResult.SystemStatusKey.values());
        TABLES.put("telephony_physical_channel_config", app.telephony.sensors.PhysicalChannelConfigResult.PhysicalChannelKey.values());
        TABLES.put("telephony_display_info", app.telephony.sensors.TelephonyDisplayInfoResult.DisplayInfoKey.values());
        TABLES.put("call_parameters", app.telephony.sensors.CallParametersResult.CallParametersKey.values());
        TABLES.put("pressure", app.telephony.sensors.PressureSensorInfo.PressureSensorKey.values());
        TABLES.put("humidity", app.telephony.sensors.HumidityDataSource.HumidityKey.values());
        TABLES.put("temperature", app.telephony.sensors.TemperatureDataSource.TemperatureKey.values());
        TABLES.put("core_x_raltatia_exoplayer_videotest", sdk.collector.core.measurement.VideoResult.VideoKey.values());
        TABLES.put("reflection", app.reflection.ReflectionResult.ReflectionKey.values());
        TABLES.put("speed", sdk.collector.core.measurement.SpeedResult.SpeedKey.values());
        TABLES.put("udp", sdk.collector.core.measurement.udp.UdpResult.UdpKey.values());
    }

    /**
     * Static handle shared by all callers; it stays null until getInstance() runs.
     */
    public static SQLiteDatabase database;
    private static final DatabaseManager INSTANCE = new DatabaseManager();

    public static synchronized DatabaseManager getInstance() {
        // A closed handle is replaced with a fresh one, while the returned INSTANCE stays the same
        // object. Being synchronized keeps two threads from opening helpers at the same moment.
        if (database == null || !database.isOpen()) {
            database = new Helper(AppContext.context).getWritableDatabase();
        }
        return INSTANCE;
    }

    static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // SQLiteOpenHelper compares VERSION with the version stored in the file and calls
            // onUpgrade with both numbers if VERSION is higher. On a fresh file only onCreate
            // runs, so it must already produce every current column.
            super(context, "measurements", null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (Map.Entry<String, FieldDescriptor[]> table : TABLES.entrySet()) {
                // Each table gets an autoincrement _id ahead of its generated column list, e.g.
                // "create table cell (_id INTEGER PRIMARY KEY AUTOINCREMENT," then the cell
                // columns and a closing parenthesis.
                db.execSQL("create table " + table.getKey() + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + DataUtils.columnDefinitions(table.getValue()) + ")");
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (Map.Entry<String, FieldDescriptor[]> table : TABLES.entrySet()) {
                // Every table, including one with no new columns, is passed to
                // alterTableStatements with both version numbers, new one first. Each returned
                // statement runs in order, and a failing statement throws out of the upgrade.
                for (String sql : DataUtils.alterTableStatements(newVersion, oldVersion, table.getKey(), table.getValue())) {
                    db.execSQL(sql);
                }
            }
        }
    }
}
