/*
 * Keeps routine rows in one SQLite table and answers queries about them: which listener-dependent
 * measurements are stored, which periodic or one-shot schedule a routine has, and which routines
 * an event interrupts or restores. A shared instance from getInstance() owns a DatabaseHelper that
 * builds the schema from the Column enum. Each column records the schema version that added it, so
 * an upgrade can add columns and then derive LAST_RUN from the alarm store. insertEvent and
 * insertEventsToWaitFor add one row per event, copying caller-supplied values. interruptByEvent
 * and setRoutineWaitingState later update flags on those rows.
 */
package app.routine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import core.util.AppContext;
import app.sdk.data.common.api.field.FieldDescriptor;
import app.network.util.DataUtils;
import app.core.sdk.data.DatabaseProvider;
import app.measurement.Instruction;
import app.telephony.measurement.MeasurementType;
import app.core.sdk.measurement.base.MeasurementTypeProvider;
import app.telephony.measurement.traits.ListenerDependent;
import app.core.sdk.schedule.DelayWait;
import app.schedule.EventMonitor.Event;
import app.schedule.PeriodicWait;
import app.schedule.RoutineWait;
import app.schedule.alarm.AlarmStore;

public class RoutineDatabase implements DatabaseProvider {

    // Database table name
    private static final String DATABASE_NAME = "routines";
    public static RoutineDatabase instance;
    public static EnumSet<MeasurementType> exoplayerVideoTests = EnumSet.of(
            MeasurementType.CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST,
            MeasurementType.CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST,
            MeasurementType.CORE_X_FACEBOOK_EXOPLAYER_VIDEOTEST,
            MeasurementType.CORE_X_NETFLIX_EXOPLAYER_VIDEOTEST);


    public static RoutineDatabase getInstance() {
        // Locking on the class object means that concurrent first calls create only one instance;
        // its helper is built from AppContext.context as it stands at that first call.
        synchronized (RoutineDatabase.class) {
            if (instance == null) {
                instance = new RoutineDatabase();
            }

            return instance;
        }
    }

    public DatabaseHelper            dbHelper;

    public RoutineDatabase() {
        dbHelper = new DatabaseHelper(AppContext.context);
    }

    @Override
    public SQLiteDatabase getDatabase() throws SQLiteException {
        // If opening fails, the helper is closed and opening is retried once; a second
        // SQLiteException goes to the caller.
        try {
            return dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            dbHelper.close();
            return dbHelper.getWritableDatabase();
        }

    }

    /**
     * Expects the cursor columns to be name, delay and period, in that order, as
     * getRoutineSchedules selects them. A period of 60000 gives a PeriodicWait, and 0 or a
     * negative period gives a DelayWait. Results are appended to the given list, and closing the
     * cursor is left to the caller.
     */
    public final List<RoutineWait> readSchedules(List<RoutineWait> schedules, Cursor cursor) {
        if(cursor.moveToFirst()) {
            do {
                long period = cursor.getLong(2);

                RoutineWait schedule;
                if (period > 0) {
                    schedule = new PeriodicWait(cursor.getString(0), cursor.getLong(1), period);
                } else {
                    schedule = new DelayWait(cursor.getString(0), cursor.getLong(1));
                }
                schedules.add(schedule);
            } while(cursor.moveToNext());
        }
        return schedules;
    }

    public final ContentValues toContentValues(Routine r) {
        // Only NAME and SAVE are filled; callers use this as the shared base that insertEvent and
        // insertEventsToWaitFor copy per event.
        ContentValues cv = new ContentValues();
        cv.put(Column.NAME.name(), r.name);
        cv.put(Column.SAVE.name(), r.save);


        return cv;
    }

    public final MeasurementType parseMeasurement(String name) {
        // Returns null for a stored name that matches no MeasurementType constant, so callers can
        // skip it instead of failing.
        try {
            return MeasurementType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The having clause is appended to the SQL verbatim after the group by, so it must be a valid
     * clause or empty.
     */
    public final List<Instruction> getListenerMeasurements(String havingClause) {
        List<Instruction> measurements = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // The Column constants print as their names, giving: select MEASUREMENT from routines
        // where MEASUREMENT is not null and LISTENER_REQD = 1 ... group by 1 followed by the
        // having clause. Grouping on the first column returns each measurement name once.
        sb.append("select ")
                .append(Column.MEASUREMENT)
                .append(" from ")
                .append(DATABASE_NAME)
                .append(" where ")
                .append(Column.MEASUREMENT)
                .append(" is not null ")
                .append(" and ")
                .append(Column.LISTENER_REQD)
                .append(" = 1 ")
                .append(" and ")
                .append(Column.LISTENER_REQD)
                .append(" is not null ")
                .append(" group by 1 ")
                .append(havingClause)
                .append(";");

        Cursor c = getDatabase().rawQuery(sb.toString(), null);
        if (c.moveToFirst()) {
            do {
                // Names that no longer parse are dropped; each one kept becomes an Instruction
                // built with an empty string and false.
                MeasurementType mt = parseMeasurement(c.getString(0));
                if (mt != null) {
                    Instruction m = new Instruction("", mt, false);
                    measurements.add(m);
                }
            } while (c.moveToNext());

        }

        c.close();
        return measurements;
    }

    public List<RoutineWait> getRoutineSchedules  (String routineName) {
        List<RoutineWait> schedules = new ArrayList<>();

        SQLiteDatabase db = getDatabase();
        StringBuilder sql = new StringBuilder();
        // Matches rows for the routine whose SCHEDULE equals the text of Event.PERIODIC or
        // Event.ONE_SHOT. Grouping by name returns at most one row, and SQLite chooses which
        // matching row supplies the delay and period. The selected column order is what
        // readSchedules reads.
        sql
                .append("select ")
                .append(Column.NAME)
                .append(", ")
                .append(Column.PDC_DELAY)
                .append(", ")
                .append(Column.PDC_PERIOD)
                .append("  from ")
                .append(DATABASE_NAME)
                .append(" where ")
                .append(Column.NAME)
                .append(" = ? and ")
                .append(Column.SCHEDULE)
                .append(" is not null ")
                .append(" and ")
                .append("(")
                .append(Column.SCHEDULE)
                .append(" = ")
                .append("'")
                .append(Event.PERIODIC)
                .append("' ")
                .append(" or ")
                .append(Column.SCHEDULE)
                .append(" = ")
                .append("'")
                .append(Event.ONE_SHOT)
                .append("') ")
                .append(" group by 1 ")
                .append(";");

        // String.valueOf turns a null routine name into the text "null", which is then matched
        // literally.
        Cursor cursor= db.rawQuery(sql.toString(), new String[]{String.valueOf(routineName)});
        readSchedules(schedules, cursor);
        cursor.close();
        return schedules;
    }

    /**
     * Each constant gives the column's Java type and the schema version that added it; the newest
     * is LAST_RUN at 4025, equal to the helper's version.
     */
    public enum Column implements FieldDescriptor
    {
        NAME (String.class             , 4000                 ),
        VERSION (Integer.class   , 4000                 ),
        EVENT (String.class           , 4000                 ),
        PDC_DELAY (Integer.class             , 4000                ),
        PDC_PERIOD (Integer.class            , 4000                ),
        PDC_WAKE (Integer.class              , 4000                ),
        SCHEDULE (String.class               , 4000                ),
        INTERRUPTER (Integer.class               , 4000                ),
        IS_WAITING (Integer.class,4024                 ),
        MEASUREMENT (String.class, 4000                ),
        SAVE (Boolean.class, 4023                ),
        LISTENER_REQD (Integer.class, 4002),
        INTERRUPTED(Integer.class, 4000),
        LAST_RUN (Integer.class,4025                )
        ;

        public final Class type;
        public final int version;

        Column(Class type, int version) {
            this.type = type;
            this.version = version;
        }

        public static String getFieldList() {return DataUtils.columnDefinitions(values());}
        public static List<String> getFieldUpdateList(int newVersion, int oldVersion, String tableName) {
            // Passes the old and new versions and every column to DataUtils, which produces the
            // statements run by onUpgrade.
            return DataUtils.alterTableStatements(newVersion, oldVersion, tableName, values());
        }

        @Override public String getName() {return name();}
        @Override public Class getType() {return type;}
        @Override public int getVersionAdded() {return version;}

    }

    public class DatabaseHelper
            extends SQLiteOpenHelper
    {
        public DatabaseHelper(final Context context) {
            // Schema version handed to SQLiteOpenHelper; an existing file with a different version
            // triggers onUpgrade or onDowngrade with both numbers.
            super(context, DATABASE_NAME, null, 4025);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            StringBuilder sb = new StringBuilder();
            // The table gets an autoincrement _id plus one definition per Column; any exception
            // from execSQL is caught and not rethrown.
            sb.append("create table " + DATABASE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append(Column.getFieldList())
                    .append(" )");

            try {
                db.execSQL(sb.toString());
            } catch (Exception e) {
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade reuses the upgrade path with the versions as given, so the LAST_RUN step
            // below runs only if oldVersion is under 4025.
            onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            List<String> fieldUpdates = Column.getFieldUpdateList(newVersion, oldVersion, DATABASE_NAME);
            for(String fieldUpdate : fieldUpdates) {
                // Each statement runs in its own try, so one that throws does not stop the ones
                // after it.
                try {
                    db.execSQL(fieldUpdate);
                } catch (Exception e) {
                }
            }

            // derive LAST_RUN of periodic routines from the last alarm creation times
            if (oldVersion < 4025) {
                // the alarm store instance is created before its database is read
                AlarmStore.getInstance();
                // Alarms are keyed by name in the map, so a later row with the same name replaces
                // an earlier one.
                Cursor cursor = AlarmStore.database.rawQuery("select " + AlarmStore.AlarmColumn.NAME.name() + ","
                        + AlarmStore.AlarmColumn.LAST_CREATE_TIME.name() + " from " + "alarms", null);
                HashMap<String, Long> lastCreates = new HashMap<>();
                if (cursor.moveToFirst()) {
                    do {
                        lastCreates.put(cursor.getString(0), cursor.getLong(1));
                    } while (cursor.moveToNext());
                }
                cursor.close();
                for (String routineName : lastCreates.keySet()) {
                    long lastCreate = lastCreates.get(routineName);
                    Long period = null;
                    try {
                        // longForQuery throws SQLiteDoneException, a SQLiteException, when no row
                        // has a positive period; period then stays null and the routine is
                        // skipped.
                        period = DatabaseUtils.longForQuery(db, "select " + Column.PDC_PERIOD.name() + " from " + DATABASE_NAME + " where " + Column.NAME + "=? AND " + Column.PDC_PERIOD + ">0", new String[]{String.valueOf(routineName)});
                    } catch (SQLiteException ignored) {
                    }
                    if (period == null) {
                        continue;
                    }
                    ContentValues cv = new ContentValues(1);
                    // LAST_RUN is set one period before the last alarm creation. For example,
                    // creation at 1000000 with period 60000 gives 940000; every row with that name
                    // is updated.
                    cv.put(Column.LAST_RUN.name(), lastCreate - period);
                    db.update(DATABASE_NAME, cv, Column.NAME + " = ?", new String[]{String.valueOf(routineName)});
                }
            }

        }

    } // end class DatabaseHelper

    public final void insertEvent(Routine routine, ContentValues content, String event) {
        // routine.measurement must be non-null, as Routine.Builder enforces. A MeasurementType is
        // first unwrapped through getMeasurement(), so both the stored type name and the
        // ListenerDependent test apply to the inner measurement. The 1 or 0 written to
        // LISTENER_REQD is what getListenerMeasurements filters on.
        ContentValues cv = new ContentValues(content);
        cv.put(Column.EVENT.name(), event);
        MeasurementTypeProvider measurement = routine.measurement;
        cv.put(Column.MEASUREMENT.name(), (measurement instanceof MeasurementType ? ((MeasurementType) measurement).getMeasurement() : measurement).getType().name());
        cv.put(Column.LISTENER_REQD.name(), (measurement instanceof MeasurementType ? ((MeasurementType) measurement).getMeasurement() : measurement) instanceof ListenerDependent ? 1 : 0);
        this.getDatabase().insert(DATABASE_NAME, null, cv);
    }

    public final void insertEventsToWaitFor(List<Event> events, ContentValues content) {
            // Inserts one row per event, each a copy of content with EVENT set to the event's
            // name() and IS_WAITING set to 0. An empty list inserts nothing, and MEASUREMENT stays
            // unset unless content already carries it.
            SQLiteDatabase db = getDatabase();
            for (Event ev : events) {
            ContentValues cv = new ContentValues(content);
            cv.put(Column.EVENT.name(), ev.name());
            cv.put(Column.IS_WAITING.name(), 0);
            db.insert(DATABASE_NAME, null, cv);
        }
    }

    /**
     * Each flag reports whether the matching update in interruptByEvent changed at least one row.
     */
    public class InterruptResult {
        public final boolean               interrupted;
        public final boolean               restored;

        public InterruptResult(boolean interrupted, boolean restored){
            this.interrupted = interrupted;
            this.restored = restored;
        }
    }

    public enum InterruptState {
        INTERRUPTED,
        NOT_INTERRUPTED
    }

    public InterruptResult interruptByEvent(String event) {
        SQLiteDatabase db = getDatabase();
        ContentValues cv = new ContentValues();
        cv.put(Column.INTERRUPTED.name(), 1);


        // First pass: every routine with a row for this event whose INTERRUPTER is 1 gets
        // INTERRUPTED=1 on all its rows except those whose INTERRUPTER is 0.
        StringBuilder sb = new StringBuilder();
        sb.append(Column.NAME)
                .append(" in (select ")
                .append(Column.NAME)
                .append(" from ")
                .append(DATABASE_NAME)
                .append(" where ")
                .append(Column.EVENT)
                .append(" = ")
                .append("? ")
                .append("AND ")
                .append(Column.INTERRUPTER)
                .append(" = 1")
                .append(") ")
                .append("AND ")
                .append("(")
                .append(Column.INTERRUPTER)
                .append(" <> 0 ")
                .append("or ")
                .append(Column.INTERRUPTER)
                .append(" is null")
                .append(")");

        int interrupted = db.update(DATABASE_NAME, cv, sb.toString(), new String[]{String.valueOf(event)});

        cv = new ContentValues();
        cv.put(Column.INTERRUPTED.name(), 0);

        // Second pass: every routine with a row for this event whose INTERRUPTER is 0 gets
        // INTERRUPTED=0 on all its rows. A routine with both kinds of row for the event is
        // therefore marked and then cleared.
        sb = new StringBuilder();
        sb.append(Column.NAME)
                .append(" in (select ")
                .append(Column.NAME)
                .append(" from ")
                .append(DATABASE_NAME)
                .append(" where ")
                .append(Column.EVENT)
                .append(" = ")
                .append("? ")
                .append("AND ")
                .append(Column.INTERRUPTER)
                .append(" = 0")
                .append(") ");

        int restored = db.update(DATABASE_NAME, cv, sb.toString(), new String[]{String.valueOf(event)});

        // Example: if only routine A has a row for the event with INTERRUPTER=1, then interrupted
        // is true and restored is false.
        return new InterruptResult(interrupted > 0, restored > 0);
    }

    public void setRoutineWaitingState(String routineName, Event eventToWaitFor, boolean waiting) {

        ContentValues cv = new ContentValues();
        cv.put(Column.IS_WAITING.name(), waiting ? 1 : 0);

        SQLiteDatabase db = getDatabase();
        StringBuilder sb = new StringBuilder();
        // Only rows with IS_WAITING >= 0 are touched, which excludes null. Waiting sets 1 only on
        // the routine's row for the given event; not waiting resets all such rows of the routine
        // to 0 and ignores eventToWaitFor.
        sb.append(Column.NAME)
                .append("=? AND ")
                .append(Column.IS_WAITING)
                .append(">=0 ")
                .append(waiting ? "AND " + Column.EVENT + "=?" : "");

        String[] args = waiting
                ? new String[]{String.valueOf(routineName), String.valueOf(eventToWaitFor)}
                : new String[]{String.valueOf(routineName)};
        db.update(DATABASE_NAME, cv, sb.toString(), args);
    }

}
