/*
 * Keeps one SQLite table that maps each alarm name to a time, reached through static fields.
 * getInstance() must run before any use, because it opens the shared handle that save, delete and
 * has, and outside callers as well, read directly.
 */
package app.schedule.alarm;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import core.util.AppContext;

/** Names of armed alarms with the time each was last (re)created, in database "alarms". */
public class AlarmStore {
    public static SQLiteDatabase database;
    private static AlarmStore instance;

    public enum AlarmColumn { NAME, LAST_CREATE_TIME }

    public static synchronized AlarmStore getInstance() {
        // A null or closed handle replaces both the instance and the handle. Since the methods use
        // the static handle, an instance obtained earlier keeps working after a reopen.
        if (instance == null || database == null || !database.isOpen()) {
            instance = new AlarmStore();
            database = new SQLiteOpenHelper(AppContext.context, "alarms", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("create table alarms (NAME TEXT PRIMARY KEY, LAST_CREATE_TIME INTEGER)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase();
        }
        return instance;
    }

    public void save(String name, long createTime) {
        ContentValues cv = new ContentValues();
        cv.put(AlarmColumn.NAME.name(), name);
        cv.put(AlarmColumn.LAST_CREATE_TIME.name(), createTime);
        // NAME is the primary key, so saving a name already present replaces its row: save("a",
        // 100) then save("a", 200) leaves one row holding 200.
        database.insertWithOnConflict("alarms", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(String name) {
        database.delete("alarms", "NAME=?", new String[]{name});
    }

    public boolean has(String name) {
        // Counts the rows with that name; because NAME is the primary key, the count is 0 or 1.
        return DatabaseUtils.queryNumEntries(database, "alarms", "NAME=?", new String[]{name}) > 0;
    }
}
