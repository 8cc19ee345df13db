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
    }

    public static SQLiteDatabase database;
    private static final DatabaseManager INSTANCE = new DatabaseManager();
    private static Context openedFor;

    /** Opens the database of the current application context (a new one replaces the old). */
    public static synchronized DatabaseManager getInstance() {
        if (database == null || !database.isOpen() || openedFor != AppContext.context) {
            if (database != null) {
                database.close();
            }
            openedFor = AppContext.context;
            database = new Helper(openedFor).getWritableDatabase();
        }
        return INSTANCE;
    }

    static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "measurements", null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (Map.Entry<String, FieldDescriptor[]> table : TABLES.entrySet()) {
                db.execSQL("create table " + table.getKey() + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + DataUtils.columnDefinitions(table.getValue()) + ")");
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (Map.Entry<String, FieldDescriptor[]> table : TABLES.entrySet()) {
                for (String sql : DataUtils.alterTableStatements(newVersion, oldVersion, table.getKey(), table.getValue())) {
                    db.execSQL(sql);
                }
            }
        }
    }
}
