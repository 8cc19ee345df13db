/*
 * Runs routine scheduling end to end under Robolectric. Configuration served by a local test
 * server is applied through AppBootstrap and ScheduleManager. RoutineScheduler stores routines in
 * the routines table, and the tests then inspect alarms, jobs, PeriodicReceiver timers and event
 * monitors through shadows and direct SQL. RoutineScheduler, ScheduleManager, CollectionState,
 * AlarmStore, DatabaseManager and the event monitors are process-wide, so setUp resets their
 * databases and caches and tearDown clears routines, stops monitors and drains queued work. Work
 * done off the test thread is waited for with drain() or the polling await().
 */
package app.routine;

import static app.main.StubbedApplication.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.schedules.timebased.PeriodicReceiver;
import com.raltatia.datacollection.sending.SendingCoreReceiver;
import com.raltatia.datacollection.sending.SendingCoreService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.condition.Condition;
import app.core.sdk.measurement.base.MeasurementTypeProvider;
import app.config.AppBootstrap;
import app.core.sdk.executor.TaskExecutor;
import app.reflection.ReflectionTask;
import app.schedule.DelayedRoutine;
import app.schedule.EventMonitor.Event;
import app.schedule.OneShotRoutine;
import app.schedule.RoutineTrigger;
import app.schedule.RoutineTriggerType;
import app.schedule.Schedule;
import app.schedule.alarm.AlarmStore;
import app.sdk.core.measurement.contracts.ScanResultListener;
import app.sdk.measurement.DatabaseManager;
import app.telephony.api.data.result.Result;
import app.telephony.measurement.Measurement;
import app.telephony.measurement.MeasurementType;
import app.telephony.sensors.CellScanTask;
import app.telephony.sensors.DailyTask;
import app.telephony.util.PrefsProvider;
import app.upload.RemoteSettings;
import app.upload.Report;
import app.upload.ReportSendTask;
import app.upload.ReportSender;
import app.upload.UploadScheduler;
import app.upload.UploadTimerTask;
import core.util.AppContext;
import sdk.collector.core.config.ConfigSource;
import sdk.collector.core.config.ConfigUpdater;
import sdk.collector.core.endpoint.UrlProvider;
import sdk.collector.core.measurement.CellTask;
import sdk.collector.core.measurement.SpeedTask;
import sdk.collector.core.measurement.state.CollectionState;
import sdk.collector.core.measurement.task.PublicIpTask;
import sdk.collector.core.measurement.udp.UdpTask;
import stubs.StubServer;

/** Routine scheduling against the local stub server, alarms and broadcasts through Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RoutineSchedulingTest {
    /**
     * The shared RoutineScheduler instance. Its database handle and caches are replaced in setUp
     * so one test's state does not reach the next.
     */
    private RoutineScheduler rs;
    private ScheduleManager sm;
    private Application app;
    private StubServer server;
    /**
     * Parsed from stubs/data/config.json. settings() edits its "settings" object, then both serves
     * it and applies it, so server and app see the same values.
     */
    private JSONObject config;

    @Before
    public void setUp() throws Exception {
        // Finishes tasks queued by an earlier test before the singletons are reset, so no late
        // task writes into the new databases.
        drain();
        app = RuntimeEnvironment.getApplication();
        // Set before any singleton below is created, so they pick up this test's application.
        AppContext.context = app;
        // Unregisters receivers from an earlier test; otherwise Event.isMonitored() checks would
        // see stale monitors.
        stopMonitors();
        rs = RoutineScheduler.InstanceHolder.INSTANCE;
        sm = ScheduleManager.InstanceHolder.instance;
        server = StubServer.start(0, 0);
        // Points config, upload and report requests at this test's server.
        prefs().edit().putString("server_url", server.baseUrl()).commit();
        // Marks the configuration as just downloaded.
        // scheduleTaskRefreshesTheConfigurationThenRuns sets this to 0 and then expects a download
        // and a new timestamp.
        os().edit().putLong("config_download_time", now()).commit();
        // Clearing each static handle before getInstance() makes these stores create a new
        // instance for this test.
        RoutineDatabase.instance = null;
        rs.routineDatabase = RoutineDatabase.getInstance();
        AlarmStore.database = null;
        AlarmStore.getInstance();
        DatabaseManager.database = null;
        DatabaseManager.getInstance();
        // hasAlarmCache and lastRunByRoutine feed the duplicate-run check (see
        // duplicateRunThreshold). Left over, they could make a first run look like a repeat.
        rs.clearCaches();
        rs.hasAlarmCache.clear();
        rs.lastRunByRoutine.clear();
        // Records the upload check and the daily report as just done.
        // storedResultsAndReportsAreUploaded sets the daily time back to 0 before it sends a
        // report.
        UploadScheduler.lastCheckTime = now();
        RemoteSettings.getInstance().setLastSend(Report.Kind.DAILY, now());
        // Treats the configuration as already applied.
        // scheduleTaskRefreshesTheConfigurationThenRuns sets this false to force the refresh path.
        ConfigUpdater.InstanceHolder.instance.applied = true;
        config = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/config.json")), StandardCharsets.UTF_8));
        // The UDP routine targets this server's UDP port. The packet count 3 and the 20000 upload
        // bytes are the values scheduledRoutinesWriteTheirRows checks.
        settings("udp_port", server.udpPort(), "udp_packet_count", 3, "speed_test_bytes", 20000);
    }

    @After
    public void tearDown() throws Exception {
        // onCleared cancels alarms and PeriodicReceiver timers (finishedClearedStopped checks
        // both), so nothing set here fires in the next test.
        rs.onCleared();
        stopMonitors();
        // Drains before stopping the server, so queued tasks still reach it rather than failing on
        // a closed port.
        drain();
        server.stop();
    }

    @Test
    public void applyCollectionStateSchedulesTheServedRoutineSet() throws Exception {
        settings("core_first_sending_delay_ms", 5000);
        long start = now();
        // Collection request 1 results in stored state 2 with the collection preference on, as the
        // next two assertions show.
        sm.applyCollectionState(1);
        assertEquals(2, CollectionState.getInstance().getState());
        assertTrue(prefs().getBoolean("pref_data_collection_enabled", false));
        // names() selects distinct NAME sorted ascending, so this list is the served routine set
        // in alphabetical order.
        assertEquals(Arrays.asList("cells", "daily", "public_ip", "public_ip_wifi", "reflection", "speeds", "speeds_wifi",
                "udp", "udp_wifi", "video", "video_wifi"), names());
        // REFRESH_BASE_ROUTINES arms every boot routine; the cells routine waits for the screen
        assertEquals(10, alarms().size());
        // Each armed alarm also has a persisted row in AlarmStore, so both counts must agree.
        assertEquals(10, DatabaseUtils.queryNumEntries(AlarmStore.database, "alarms"));
        assertTrue(Event.SCREEN_ON.isMonitored());
        assertEquals(4711, jobs().getAllPendingJobs().get(0).getId());
        // the start path arms again (runScheduled); the first run stays at the configured delay
        rs.onEventFired(Event.REFRESH_BASE_ROUTINES, null);
        // Picks out the udp routine's alarm by the data URI of the intent in its PendingIntent.
        ShadowAlarmManager.ScheduledAlarm udp = alarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getDataString().equals("routine://udp")).findFirst().get();
        // The second arming must not push the first run back. With start = T, the udp alarm must
        // fall between T+595000 and T+605000.
        assertEquals(start + 600000, udp.getTriggerAtMs(), 5000);
    }

    @Test
    public void reapplyRemovesDisabledFeaturesAndTheirAlarms() throws Exception {
        sm.applyCollectionState(1);
        assertTrue(AlarmStore.getInstance().has("video"));
        // Changes the served and applied settings, then applies the same collection request again
        // so routines are rebuilt from the new settings.
        settings("core_enabled", false, "video_cell_enabled", false);
        sm.applyCollectionState(1);
        // without core, cell speeds and udp get location routines; location_video goes with video
        assertEquals(Arrays.asList("daily", "location", "location_udp", "public_ip", "public_ip_wifi", "reflection", "speeds",
                "speeds_wifi", "udp", "udp_wifi", "video_wifi"), names());
        assertFalse(AlarmStore.getInstance().has("video"));
        // the refresh interrupts the new location routines (SCREEN_OFF is monitored), so they get no alarm
        assertEquals(9, alarms().size());
        assertEquals(9, DatabaseUtils.queryNumEntries(AlarmStore.database, "alarms"));
    }

    @Test
    public void collectionStates() {
        // Starts from state 2. Requests -1 and 7 turn the preference off but leave the stored
        // state at 2. Only 0 writes state 0.
        CollectionState.getInstance().setState(2);
        for (int state : new int[]{-1, 7, 0}) {
            // The preference is switched back on before each pass, so every request has to turn it
            // off itself.
            prefs().edit().putBoolean("pref_data_collection_enabled", true).commit();
            sm.applyCollectionState(state);
            assertFalse(prefs().getBoolean("pref_data_collection_enabled", true));
            assertEquals(state == 0 ? 0 : 2, CollectionState.getInstance().getState());
        }
    }

    @Test
    public void collectorElection() {
        // The package registered by installCollector answers the data-collector action, yet this
        // app still becomes active with state 2.
        installCollector("com.other.collector");
        sm.applyCollectionState(1);
        assertEquals(2, CollectionState.getInstance().getState());
        // Once the second package is also registered, collection ends with state 0 and no routines
        // left, so the presence of that package decides the outcome.
        installCollector("com.raltatia.wifi");
        sm.applyCollectionState(1);
        assertEquals(0, CollectionState.getInstance().getState());
        assertEquals(Collections.emptyList(), names());
    }

    @Test
    public void locationConditions() throws Exception {
        settings("location_optional", new JSONArray("[\"a\"]"), "recent_location_or_wifi_ip_required", new JSONArray("[\"b\"]"));
        // addLocationCondition reads cachedConfig, so it is pointed at the configuration that
        // settings() just applied.
        sm.cachedConfig = AppBootstrap.getInstance().config;
        List<List<Event>> events = new ArrayList<>();
        // "a" is in location_optional and gets no condition. "b" is in
        // recent_location_or_wifi_ip_required and gets HAS_FRESH_LOCATION_OR_WIFI_IP. "c" is in
        // neither list and gets HAS_RECENT_LOCATION.
        for (String name : new String[]{"a", "b", "c"}) {
            Schedule s = new DelayedRoutine(Event.DEVICE_BOOT, 1, 1);
            sm.addLocationCondition(s, name);
            events.add(s.events);
        }
        assertEquals(Arrays.asList(Collections.emptyList(), Collections.singletonList(Event.HAS_FRESH_LOCATION_OR_WIFI_IP),
                Collections.singletonList(Event.HAS_RECENT_LOCATION)), events);
    }

    @Test
    public void stopCollectionClearsEverything() throws Exception {
        settings("core_first_sending_delay_ms", 5000);
        sm.applyCollectionState(1);
        // stopCollection must undo everything the apply created: state, routines, alarm rows,
        // armed alarms, pending jobs, and the config download time (reset to 0).
        sm.stopCollection();
        assertEquals(0, CollectionState.getInstance().getState());
        assertEquals(Collections.emptyList(), names());
        assertEquals(0, DatabaseUtils.queryNumEntries(AlarmStore.database, "alarms"));
        assertEquals(0, alarms().size());
        assertEquals(0, jobs().getAllPendingJobs().size());
        assertEquals(0L, os().getLong("config_download_time", -1));
    }

    @Test
    public void scheduleTaskRefreshesTheConfigurationThenRuns() throws Exception {
        settings("reflection_enabled", false);
        // A zero download time, an unapplied updater and an empty applied config together leave
        // the task with no usable configuration. run() must first fetch one from the server, then
        // call runScheduled.
        os().edit().putLong("config_download_time", 0).commit();
        ConfigUpdater.InstanceHolder.instance.applied = false;
        AppBootstrap.getInstance().apply(new JSONObject());
        final boolean[] ran = {false};
        new ScheduleTask(app) {
            @Override
            public void runScheduled() {
                ran[0] = true;
            }
        }.run();
        assertTrue(ran[0]);
        // The stored configuration equals the served one, including reflection_enabled=false. That
        // is why "reflection" must be missing from the rebuilt routines.
        assertEquals(config.toString(), new ConfigSource().load());
        assertTrue(AppBootstrap.getInstance().config.settings.getBoolean("core_enabled", false));
        assertEquals(2, CollectionState.getInstance().getState());
        assertTrue(names().contains("speeds"));
        assertFalse(names().contains("reflection"));
        assertTrue(os().getLong("config_download_time", 0) > 0);
    }

    @Test
    public void threadedListenerCallsTheDelegateOnTheExecutor() throws Exception {
        final List<String> calls = new CopyOnWriteArrayList<>();
        final Thread caller = Thread.currentThread();
        // A dynamic proxy records each listener call's name together with whether it ran on a
        // thread other than the test thread.
        RoutineListener recorder = (RoutineListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RoutineListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (Thread.currentThread() != caller));
                    return null;
                });
        // Each callback is forwarded to the delegate through TaskExecutor.INSTANCE. drain() then
        // waits for the forwarded calls to finish.
        ThreadedRoutineListener threaded = new ThreadedRoutineListener(TaskExecutor.INSTANCE, recorder);
        threaded.onNamesLoaded(Collections.emptyList());
        threaded.onErrorCode(1);
        threaded.onFinished();
        threaded.onEventFired(Event.SCREEN_ON, null);
        threaded.onRoutineRemoved("x");
        threaded.onStopped();
        threaded.onRoutineLoaded(null);
        threaded.onCleared();
        drain();
        // All eight callbacks arrive in call order and off the calling thread, so the executor
        // keeps submission order.
        assertEquals(Arrays.asList("onNamesLoadedtrue", "onErrorCodetrue", "onFinishedtrue", "onEventFiredtrue",
                "onRoutineRemovedtrue", "onStoppedtrue", "onRoutineLoadedtrue", "onClearedtrue"), calls);
    }

    @Test
    public void registerAndUpdateARoutine() {
        DelayedRoutine trigger = new DelayedRoutine(Event.DEVICE_BOOT, 1000, 3600000);
        trigger.events.add(Event.SCREEN_ON);
        // A periodic trigger with an extra wait event and one interrupter is stored as 8 rows
        // under one name. The assertions below pick out the schedule row, the measurement row, the
        // wait row and the two event rows by column.
        rs.onRoutineLoaded(routine("r", new SpeedTask(), trigger, Condition.of(Event.SCREEN_OFF)));
        assertEquals(8, count("NAME='r'"));
        assertEquals(1, count("SCHEDULE='PERIODIC' and PDC_DELAY=1000 and PDC_PERIOD=3600000"));
        assertEquals(1, count("EVENT='PERIODIC' and MEASUREMENT='SPEED' and LISTENER_REQD=0"));
        assertEquals(1, count("EVENT='SCREEN_ON' and IS_WAITING=0"));
        assertEquals(1, count("EVENT='SCREEN_OFF' and INTERRUPTER=1"));
        assertEquals(1, count("EVENT='SCREEN_ON' and INTERRUPTER=0"));
        DelayedRoutine updated = new DelayedRoutine(Event.DEVICE_BOOT, 2000, 7200000);
        updated.events.add(Event.WIFI_CONNECTED);
        // Loading the same name again replaces the old schedule: delay and period change, the
        // SCREEN_ON wait row goes, and a WIFI_CONNECTED wait row appears.
        rs.onRoutineLoaded(routine("r", new SpeedTask(), updated));
        assertEquals(1, count("PDC_DELAY=2000 and PDC_PERIOD=7200000"));
        assertEquals(0, count("IS_WAITING is not null and EVENT='SCREEN_ON'"));
        assertEquals(1, count("EVENT='WIFI_CONNECTED' and IS_WAITING=0"));
        // A listener-based measurement type is stored with LISTENER_REQD=1. A one-shot trigger
        // writes no SCHEDULE value.
        rs.onRoutineLoaded(routine("d", MeasurementType.TELEPHONY_DISPLAY_INFO, new OneShotRoutine(Event.DEVICE_BOOT, 1)));
        assertEquals(1, count("NAME='d' and MEASUREMENT='TELEPHONY_DISPLAY_INFO' and LISTENER_REQD=1 and SCHEDULE is null"));
        // a trigger that cannot be stored throws; its transaction ends and the old rows stay
        long rows = count("NAME='r'");
        try {
            rs.onRoutineLoaded(routine("r", new SpeedTask(), new RoutineTriggerType() {}));
            fail();
        } catch (NullPointerException expected) {
        }
        // After the exception no transaction remains open, and the row count for "r" is the one
        // taken before the call.
        assertFalse(rs.routineDatabase.getDatabase().inTransaction());
        assertEquals(rows, count("NAME='r'"));
    }

    @Test
    public void removeRoutines() {
        rs.onRoutineLoaded(routine("r", new SpeedTask(), new DelayedRoutine(Event.DEVICE_BOOT, 1000, 3600000)));
        rs.scheduleRoutinesForEvent(Event.DEVICE_BOOT);
        assertEquals(1, alarms().size());
        // Passing a routine's name to onNamesLoaded deletes its rows, cancels its alarm and drops
        // its AlarmStore entry.
        rs.onNamesLoaded(Collections.singletonList("r"));
        assertEquals(0, count("NAME='r'"));
        assertEquals(0, alarms().size());
        assertFalse(AlarmStore.getInstance().has("r"));
        // a removed routine leaves nothing cached: a late tick of it no longer waits for the screen
        screen(false);
        DelayedRoutine trigger = new DelayedRoutine(Event.DEVICE_BOOT, 1000, 3600000);
        trigger.events.add(Event.SCREEN_ON);
        rs.onRoutineLoaded(routine("w", new SpeedTask(), trigger));
        // With the screen off, this tick leaves w waiting on SCREEN_ON. The removal below must
        // also drop whatever the scheduler cached for w.
        rs.onEventFired(Event.PERIODIC, "w");
        rs.onNamesLoaded(Collections.singletonList("w"));
        stopMonitors();
        rs.onEventFired(Event.PERIODIC, "w");
        // After monitors are reset, a late tick for the removed routine must not start SCREEN_ON
        // monitoring again.
        assertFalse(Event.SCREEN_ON.isMonitored());
    }

    @Test
    public void firedEventLetsUnavailableRoutinesWait() throws Exception {
        screen(false);
        DelayedRoutine trigger = new DelayedRoutine(Event.DEVICE_BOOT, 1000, 3600000);
        trigger.events.add(Event.SCREEN_ON);
        rs.onRoutineLoaded(routine("w", new SpeedTask(), trigger));
        rs.onEventFired(Event.PERIODIC, "w");
        // With the screen off the routine is marked waiting on SCREEN_ON and that event is
        // monitored. No speed upload reaches the server, so the measurement did not run.
        assertEquals(1, count("NAME='w' and EVENT='SCREEN_ON' and IS_WAITING=1"));
        assertTrue(Event.SCREEN_ON.isMonitored());
        assertTrue(server.received("speed/upload").isEmpty());
    }

    @Test
    public void refreshCatchesUpOverdueBootRoutines() {
        // overdue 1.5 periods after LAST_RUN; periods under 60 s left out; routines without wait rows count
        rs.onRoutineLoaded(routine("due", new DailyTask(), new DelayedRoutine(Event.DEVICE_BOOT, 600000, 3600000)));
        rs.onRoutineLoaded(routine("recent", new CellTask(), new DelayedRoutine(Event.DEVICE_BOOT, 600000, 3600000)));
        rs.onRoutineLoaded(routine("fast", new SpeedTask(), new DelayedRoutine(Event.DEVICE_BOOT, 600000, 15000)));
        SQLiteDatabase db = rs.routineDatabase.getDatabase();
        // Period 3600000, so the threshold is 1.5 × 3600000 = 5400000 ms. "due" is 5500000 ms past
        // and runs. "recent" is 5300000 ms past and does not. "fast" has a 15000 ms period, under
        // 60 s, so it is skipped even a day later.
        db.execSQL("update routines set LAST_RUN=? where NAME='due'", new Object[]{now() - 5500000});
        db.execSQL("update routines set LAST_RUN=? where NAME='recent'", new Object[]{now() - 5300000});
        db.execSQL("update routines set LAST_RUN=? where NAME='fast'", new Object[]{now() - 86400000});
        rs.onEventFired(Event.REFRESH_BASE_ROUTINES, null);
        assertEquals(1, rows("daily"));
        assertEquals(0, rows("cell"));
        assertEquals(0, rows("speed"));
    }

    @Test
    public void waitingRoutineRunsOnceItsEventFires() throws Exception {
        screen(false);
        DelayedRoutine trigger = new DelayedRoutine(Event.DEVICE_BOOT, 1000, 3600000);
        trigger.events.add(Event.SCREEN_ON);
        rs.onRoutineLoaded(routine("w", new SpeedTask(), trigger));
        rs.onEventFired(Event.PERIODIC, "w");
        screen(true);
        // Counts idle scheduler threads before the hand-over, so the final check can tell that the
        // thread used for it has gone.
        long idle = idleScheduledWorkers();
        rs.onEventFired(Event.SCREEN_ON, null);
        assertEquals(0, count("IS_WAITING=1"));
        await(() -> rows("speed") == 1);
        // the thread that ran the delayed hand-over ends with it
        await(() -> idleScheduledWorkers() == idle);
    }

    /** Threads waiting for work in a scheduled executor's queue. */
    private static long idleScheduledWorkers() {
        // A thread whose stack includes DelayedWorkQueue.take is idle in the queue of a
        // ScheduledThreadPoolExecutor, waiting for a delayed task.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(frame ->
                frame.getClassName().endsWith("DelayedWorkQueue") && frame.getMethodName().equals("take"))).count();
    }

    @Test
    public void finishedClearedStopped() {
        rs.onRoutineLoaded(routine("p", new SpeedTask(), new DelayedRoutine(Event.DEVICE_BOOT, 600000, 3600000)));
        rs.onRoutineLoaded(routine("t", new SpeedTask(), new DelayedRoutine(Event.DEVICE_BOOT, 600000, 15000)));
        rs.onRoutineLoaded(routine("o", new SpeedTask(), new OneShotRoutine(Event.DEVICE_BOOT, 600000)));
        // t, with a 15000 ms period, is kept as a PeriodicReceiver timer, and two alarms are armed
        // for the three routines.
        rs.scheduleRoutinesForEvent(Event.DEVICE_BOOT);
        // Adds a pending first-sending job, so that onStopped below has a job to cancel.
        SendingCoreService.scheduleFirstSending(app, 5000);
        assertEquals(2, alarms().size());
        assertTrue(PeriodicReceiver.timers.containsKey("t"));
        // Each teardown callback clears a different layer. onCleared removes alarms and timers,
        // onStopped removes pending jobs, and onFinished deletes routine rows and every stored
        // alarm.
        rs.onCleared();
        assertEquals(0, alarms().size());
        assertTrue(PeriodicReceiver.timers.isEmpty());
        rs.onStopped();
        assertEquals(0, jobs().getAllPendingJobs().size());
        // Saved after onCleared, so only onFinished can remove this row.
        AlarmStore.getInstance().save("stale", 1);
        rs.onFinished();
        assertEquals(0, count("1=1"));
        assertEquals(0, DatabaseUtils.queryNumEntries(AlarmStore.database, "alarms"));
    }

    @Test
    public void errorCodeIsLogged() {
        rs.onErrorCode(42);
        assertEquals("error code 42", ShadowLog.getLogsForTag("ErrorCodeHandler").get(0).msg);
    }

    @Test
    public void routinesTableUpgradeAddsColumnsAndDerivesLastRun() {
        // The helper is closed before the file is deleted, so the reopen below builds a new helper
        // on the old-format database.
        rs.routineDatabase.dbHelper.close();
        app.deleteDatabase("routines");
        SQLiteDatabase old = app.openOrCreateDatabase("routines", Context.MODE_PRIVATE, null);
        // The version 4023 schema has neither LAST_RUN nor IS_WAITING. Both are added when the
        // database is opened at version 4025.
        old.execSQL("create table routines (_id INTEGER PRIMARY KEY AUTOINCREMENT,NAME TEXT,VERSION INTEGER,EVENT TEXT,"
                + "PDC_DELAY INTEGER,PDC_PERIOD INTEGER,PDC_WAKE INTEGER,SCHEDULE TEXT,INTERRUPTER INTEGER,MEASUREMENT TEXT,"
                + "SAVE NUMERIC,LISTENER_REQD INTEGER,INTERRUPTED INTEGER)");
        old.execSQL("insert into routines (NAME,EVENT,PDC_DELAY,PDC_PERIOD,SCHEDULE) values ('s','DEVICE_BOOT',1,3600000,'PERIODIC')");
        old.setVersion(4023);
        old.close();
        // With a stored alarm time of 5000000 and a period of 3600000, the upgrade derives
        // LAST_RUN = 5000000 − 3600000 = 1400000.
        AlarmStore.getInstance().save("s", 5000000);
        RoutineDatabase.instance = null;
        rs.routineDatabase = RoutineDatabase.getInstance();
        assertEquals(1, count("LAST_RUN=1400000 and IS_WAITING is null"));
        assertEquals(4025, rs.routineDatabase.getDatabase().getVersion());
        // The upgraded periodic row reads back as a PeriodicWait schedule for "s".
        assertEquals("PeriodicWait{s}", rs.routineDatabase.getRoutineSchedules("s").get(0).toString());
    }

    @Test
    public void builders() {
        DelayedRoutine trigger = new DelayedRoutine(Event.DEVICE_BOOT, 1, 1);
        routine("b", new SpeedTask(), trigger);
        // Building a routine also writes its name into the trigger it was given.
        assertEquals("b", trigger.routineName);
        try {
            // A null measurement makes build() throw NullPointerException.
            routine("b", null, trigger);
            fail();
        } catch (NullPointerException expected) {
        }
        RoutineServiceParams params = new RoutineServiceParams.ParamsBuilder("act").build();
        // A params builder given only an action leaves mSdkMethod at -10.
        assertEquals(-10, params.mSdkMethod);
    }

    @Test
    public void alarmsFireThroughTheReceivers() throws Exception {
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        rs.onRoutineLoaded(routine("p", new SpeedTask(), new DelayedRoutine(Event.DEVICE_BOOT, 60000, 3600000)));
        rs.onRoutineLoaded(routine("o", new UdpTask(), new OneShotRoutine(Event.DEVICE_BOOT, 20000)));
        rs.scheduleRoutinesForEvent(Event.DEVICE_BOOT);
        // Firing every alarm sends its broadcast. Idling the main looper delivers it to the
        // receivers, and drain() finishes the measurements they queue.
        for (ShadowAlarmManager.ScheduledAlarm alarm : am.getScheduledAlarms()) {
            am.fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();
        drain();
        assertEquals(1, rows("speed"));
        assertEquals(1, rows("udp"));
        // Each fired alarm records its creation time in AlarmStore, so the value is larger than
        // the initial 1.
        assertTrue(lastCreate("p") > 1);
        // boot: stored alarms are dropped, then DEVICE_BOOT re-arms both routines
        AlarmStore.getInstance().save("p", 1);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        drain();
        assertTrue(lastCreate("p") > 1);
        assertEquals(2, am.getScheduledAlarms().size());
    }

    @Test
    public void eventReceiverDeliversMonitoredCallAndPowerEvents() throws Exception {
        DelayedRoutine trigger = new DelayedRoutine(Event.DEVICE_BOOT, 1000, 3600000);
        trigger.events.add(Event.POWER_CONNECTED);
        rs.onRoutineLoaded(routine("w", new SpeedTask(), trigger));
        // Runs the tick directly. The routine needs POWER_CONNECTED, so it is marked waiting and
        // that event is monitored.
        rs.runTimeBasedMeasurement(Event.PERIODIC, "w");
        assertEquals(1, count("IS_WAITING=1"));
        assertTrue(Event.POWER_CONNECTED.isMonitored());
        assertFalse(Event.CALL_STARTED.isMonitored());
        // A battery update reporting AC power and an off-hook call state are both delivered.
        // Neither is the power-connected broadcast, and CALL_STARTED is not monitored, so the
        // routine keeps waiting.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        shadowOf(Looper.getMainLooper()).idle();
        drain();
        assertEquals(1, count("IS_WAITING=1"));
        // Only the power-connected broadcast releases the wait and lets the speed measurement
        // write its row.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        drain();
        assertEquals(0, count("IS_WAITING=1"));
        await(() -> rows("speed") == 1);
    }

    @Test
    public void scheduledRoutinesWriteTheirRows() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The active network reports WiFi transport while the WiFi routines run.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        runRoutine("speeds", new SpeedTask());
        runRoutine("udp", new UdpTask());
        runRoutine("public_ip_wifi", new PublicIpTask());
        assertEquals("1", row("speed", "DOWNLOAD_KBPS>0 and UPLOAD_KBPS>0 and LATENCY_MS>=0"));
        // The upload body length equals the speed_test_bytes setting from setUp.
        assertEquals(20000, server.received("speed/upload").get(0).length());
        // All 3 configured packets come back from the server's UDP echo, giving 0.0 loss.
        assertEquals("3|3|0.0", row("udp", "PACKETS_SENT||'|'||PACKETS_RECEIVED||'|'||LOSS_PERCENT"));
        // The public IP is the address the local server saw, the loopback address.
        assertEquals("127.0.0.1", row("public_ip", "PUBLIC_IP"));
        // Recent IPs are kept as JSON keyed by connection type, and a WiFi entry is now present.
        assertTrue(new JSONObject(PrefsProvider.Holder.INSTANCE.getRecentIps()).has(String.valueOf(ConnectivityManager.TYPE_WIFI)));
    }

    @Test
    public void cellDailyLocationAndReflectionRoutines() throws Exception {
        List<List<Result>> scans = new CopyOnWriteArrayList<>();
        ScanResultListener listener = scans::add;
        // CellScanTask.listeners is static, so the listener is removed in finally. Otherwise it
        // would keep collecting scans in later tests.
        CellScanTask.listeners.add(listener);
        try {
            runRoutine("cells", new CellTask());
            runRoutine("daily", new DailyTask());
            JSONObject reflection = config.getJSONObject("settings").getJSONObject("reflection_config");
            // Empties the service and object scopes and caps recursion at 2, which keeps the
            // reflection run small.
            reflection.getJSONObject("scope").put("services", new JSONArray()).put("objects", new JSONArray());
            reflection.getJSONObject("size_safeguards").put("max_recursion_level", 2);
            settings("reflection_config", reflection);
            runRoutine("reflection", new ReflectionTask());
            sm.scheduleLocationRoutine("location", 1000, 3600000);
            rs.onEventFired(Event.PERIODIC, "location");
        } finally {
            CellScanTask.listeners.remove(listener);
        }
        assertEquals(1, rows("cell"));
        assertEquals(1, rows("daily"));
        // The one scan reaches the listener but is not stored in cell_scan.
        assertEquals(1, scans.size());
        assertEquals(0, rows("cell_scan"));
        assertTrue(server.received("upload").get(0).contains("REFLECTION"));
    }

    @Test
    public void firstCoreReadingIsSentByTheServiceAndTheReceiver() throws Exception {
        // before any cell row the reading is not marked sent
        SendingCoreService service = Robolectric.buildService(SendingCoreService.class).create().get();
        // With no cell row yet, the job finishes without marking the first reading as sent.
        service.onStartJob(null);
        await(() -> shadowOf(service).getIsJobFinished());
        assertFalse(os().getBoolean("is_first_core_reading_sent", false));
        ContentValues cv = new ContentValues();
        cv.put("LTE_MCC", 262);
        DatabaseManager.database.insert("cell", null, cv);
        SendingCoreReceiver.scheduleFirstSending(app, 1000);
        // Fires the alarm set by SendingCoreReceiver. The main looper then delivers its broadcast,
        // and the upload runs off the main thread until the flag appears.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> os().getBoolean("is_first_core_reading_sent", false));
        assertTrue(server.received("upload").get(0).contains("\"LTE_MCC\":262"));
        // The sent cell row is deleted after a successful upload.
        assertEquals(0, rows("cell"));
    }

    @Test
    public void storedResultsAndReportsAreUploaded() throws Exception {
        insertSpeedRow();
        // A single run of the timer task uploads stored rows, deletes them on success and records
        // the standard send time.
        new UploadTimerTask(UploadScheduler.Holder.INSTANCE, new Timer()).run();
        assertTrue(server.received("upload").get(0).contains("\"speed\":[{\"_id\":1"));
        assertEquals(0, rows("speed"));
        assertTrue(RemoteSettings.getInstance().getLastSend(Report.Kind.STANDARD) > 0);
        RemoteSettings.Request request = new RemoteSettings.Request();
        request.kind = Report.Kind.DAILY;
        // Zeroes the daily send time that setUp set, so the report task sends.
        RemoteSettings.getInstance().setLastSend(Report.Kind.DAILY, 0);
        new ReportSendTask(new ReportSender(UrlProvider.create(PrefsProvider.Holder.INSTANCE), AppBootstrap.getInstance().config), request).run();
        // The report body has a "rows" object with a "speed" key.
        assertTrue(new JSONObject(server.received("report").get(0)).getJSONObject("rows").has("speed"));
        assertTrue(RemoteSettings.getInstance().getLastSend(Report.Kind.DAILY) > 0);
    }

    @Test
    public void uploadFailureKeepsRows() throws Exception {
        insertSpeedRow();
        // With the server stopped the upload fails. The row stays, no send time is recorded, but
        // the check time is.
        server.stop();
        new UploadTimerTask(UploadScheduler.Holder.INSTANCE, new Timer()).run();
        assertEquals(1, rows("speed"));
        assertEquals(0, RemoteSettings.getInstance().getLastSend(Report.Kind.STANDARD));
        assertTrue(RemoteSettings.getInstance().getLastCheck(Report.Kind.STANDARD) > 0);
        // Restarted so tearDown's server.stop() and later requests have a running server.
        server = StubServer.start(0, 0);
    }

    @Test
    public void interruptersStopAndRestoreTheirRoutines() throws Exception {
        // The periodic routine starts on SCREEN_ON, ticks every 15000 ms through a
        // PeriodicReceiver timer, and is interrupted by SCREEN_OFF.
        rs.onRoutineLoaded(routine("cells", new SpeedTask(), new DelayedRoutine(Event.SCREEN_ON, 600000, 15000),
                Condition.of(Event.SCREEN_OFF)));
        rs.onEventFired(Event.REFRESH_BASE_ROUTINES, null);
        assertTrue(Event.SCREEN_OFF.isMonitored());
        rs.onEventFired(Event.SCREEN_ON, null);
        assertTrue(PeriodicReceiver.timers.containsKey("cells"));
        rs.onEventFired(Event.SCREEN_OFF, null);
        // SCREEN_OFF marks every interrupter row of "cells" as interrupted and cancels its timer.
        assertEquals(0, count("NAME='cells' and INTERRUPTER is not 0 and INTERRUPTED is not 1"));
        assertFalse(PeriodicReceiver.timers.containsKey("cells"));
        // an old alarm row makes the re-armed timer tick at once; each tick stores its time
        AlarmStore.getInstance().save("cells", 1);
        rs.onEventFired(Event.SCREEN_ON, null);
        assertEquals(0, count("INTERRUPTED=1"));
        assertTrue(PeriodicReceiver.timers.containsKey("cells"));
        await(() -> lastCreate("cells") > 1);
    }

    @Test
    public void duplicateRunThreshold() throws Exception {
        runRoutine("speeds", new SpeedTask());
        rs.onEventFired(Event.PERIODIC, "speeds");
        assertEquals(1, rows("speed"));
        // Moves the last run an hour back, past the duplicate window, so the next tick writes a
        // second row. The immediate repeat before it was skipped.
        rs.lastRunByRoutine.put("speeds", now() - 3600000L);
        rs.onEventFired(Event.PERIODIC, "speeds");
        assertEquals(2, rows("speed"));
        // method 2 reads LAST_RUN, written for routines with an alarm
        settings("duplicate_check_method", 2);
        AlarmStore.getInstance().save("speeds", now());
        // Without this, a cached "no alarm" answer from earlier ticks would hide the alarm just
        // saved.
        rs.hasAlarmCache.clear();
        rs.onEventFired(Event.PERIODIC, "speeds");
        rs.onEventFired(Event.PERIODIC, "speeds");
        // Exactly one of the two back-to-back ticks adds a row under method 2.
        assertEquals(3, rows("speed"));
    }

    private Routine routine(String name, MeasurementTypeProvider measurement, RoutineTrigger trigger, Condition... interrupters) {
        Routine.Builder b = new Routine.Builder();
        b.name = name;
        b.measurement = measurement;
        b.schedule = trigger;
        // Interrupters are optional varargs; none leaves the list unchanged.
        b.interrupters.addAll(Arrays.asList(interrupters));
        return b.build();
    }

    private void runRoutine(String name, Measurement measurement) {
        // Fires PERIODIC directly, so the measurement runs at once instead of waiting for its 1000
        // ms alarm.
        rs.onRoutineLoaded(routine(name, measurement, new DelayedRoutine(Event.DEVICE_BOOT, 1000, 3600000)));
        rs.onEventFired(Event.PERIODIC, name);
    }

    /**
     * Takes key, value pairs, so keys must be Strings and the count even. An odd count throws
     * ArrayIndexOutOfBoundsException on pairs[i + 1].
     */
    private void settings(Object... pairs) throws Exception {
        JSONObject s = config.getJSONObject("settings");
        for (int i = 0; i < pairs.length; i += 2) {
            s.put((String) pairs[i], pairs[i + 1]);
        }
        // The server gets the new settings too, so a later download returns the same values that
        // are applied here.
        server.setConfig(config.toString());
        AppBootstrap.getInstance().apply(config);
    }

    private void installCollector(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName receiver = new ComponentName(pkg, pkg + ".Receiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        // A receiver with this action filter makes the package show up when the package manager is
        // asked for data collectors.
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter("com.raltatia.IS_DATA_COLLECTOR"));
    }

    private void screen(boolean on) {
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(on);
    }

    private void insertSpeedRow() {
        ContentValues cv = new ContentValues();
        cv.put("DOWNLOAD_KBPS", 800.0);
        DatabaseManager.database.insert("speed", null, cv);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        android.database.Cursor c = rs.routineDatabase.getDatabase().rawQuery("select distinct NAME from routines order by 1", null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    private long lastCreate(String name) {
        // longForQuery throws when there is no alarm row for the name, so callers use it only for
        // routines that have one.
        return DatabaseUtils.longForQuery(AlarmStore.database, "select LAST_CREATE_TIME from alarms where NAME=?", new String[]{name});
    }

    private long count(String where) {
        // The where clause goes into the SQL as written, so callers quote string literals
        // themselves.
        return DatabaseUtils.queryNumEntries(rs.routineDatabase.getDatabase(), "routines", where);
    }

    private long rows(String table) {
        return DatabaseUtils.queryNumEntries(DatabaseManager.database, table);
    }

    private String row(String table, String expression) {
        // Returns the first row's first column as a string; callers use it on tables holding one
        // row.
        return DatabaseUtils.stringForQuery(DatabaseManager.database, "select " + expression + " from " + table, null);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private JobScheduler jobs() {
        return app.getSystemService(JobScheduler.class);
    }

    private SharedPreferences prefs() {
        return PrefsProvider.Holder.INSTANCE.getPreferences();
    }

    private SharedPreferences os() {
        return app.getSharedPreferences("oscontribution", Context.MODE_PRIVATE);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /** Resets every monitor; a receiver left by an earlier test is no longer registered. */
    private static void stopMonitors() {
        for (Event e : Event.values()) {
            try {
                // Stopping a monitor that never registered its receiver throws
                // IllegalArgumentException. That case is ignored, so every event is still
                // attempted.
                e.stopMonitoring();
            } catch (IllegalArgumentException notRegistered) {
            }
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for at most 300 tries, about 15 s, then fails the test if the
        // condition still does not hold.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
