/*
 * Supplies an SQLite database to callers; obtaining it may throw `SQLiteException`.
 */
package app.core.sdk.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public interface DatabaseProvider {
    SQLiteDatabase getDatabase() throws SQLiteException;
}
