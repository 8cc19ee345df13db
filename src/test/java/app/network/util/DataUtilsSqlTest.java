/*
 * Checks from Java how DataUtils builds SQLite column definitions and ALTER TABLE statements from
 * FieldDescriptor enums, and how it puts loosely typed values into ContentValues. The Key enum
 * supplies each column's name, Java type and the schema version that added it.
 */
package app.network.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.sdk.data.common.api.field.FieldDescriptor;

/** The SQL and ContentValues helpers, called from Java as the routine and telephony code calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataUtilsSqlTest {
    /**
     * Each constant gives its column name, the Java class that picks the SQL type, and the schema
     * version that added the column. RAW uses the primitive int.class, unlike the boxed types
     * before it.
     */
    enum Key implements FieldDescriptor {
        ID(1, Integer.class), NAME(2, String.class), RATE(3, Double.class), OK(4, Boolean.class), RAW(4, int.class);

        final int version;
        final Class type;

        Key(int version, Class type) { this.version = version; this.type = type; }

        @Override public String getName() { return name(); }
        @Override public Class getType() { return type; }
        @Override public int getVersionAdded() { return version; }
    }

    @Test
    public void columnsAndValues() {
        // The expected mapping is Integer to INTEGER, String to TEXT, Double to REAL and Boolean
        // to NUMERIC; primitive int.class is expected to come out as TEXT.
        assertEquals("ID INTEGER,NAME TEXT,RATE REAL,OK NUMERIC,RAW TEXT", DataUtils.columnDefinitions(Key.values()));
        // Upgrading from version 2 to 4 keeps only the columns added after 2 and no later than 4:
        // RATE (3), OK (4) and RAW (4). ID and NAME are version 1 and 2, so they get no statement.
        assertEquals(Arrays.asList("alter table t add column RATE REAL", "alter table t add column OK NUMERIC",
                "alter table t add column RAW TEXT"), DataUtils.alterTableStatements(4, 2, "t", Key.values()));
        // A null value is stored as an empty string rather than as SQL NULL. Each call returns the
        // same ContentValues, so the calls can be chained.
        ContentValues cv = DataUtils.addToContentValues(new ContentValues(), "a", null);
        DataUtils.addToContentValues(cv, "b", 7L);
        // An enum value is stored by its constant name, "ID".
        DataUtils.addToContentValues(cv, "c", Key.ID);
        assertEquals("", cv.get("a"));
        assertEquals(7L, cv.get("b"));
        assertEquals("ID", cv.get("c"));
    }
}
