/*
 * Keeps measurement routines in the routines table and drives them as events fire. onRoutineLoaded
 * writes each routine as several rows keyed by event, and onRoutineRemoved, onNamesLoaded and
 * onFinished delete them. onEventFired first checks upload and daily-report timing, then applies
 * interrupter rows, runs due measurements and schedules the event's waits through the
 * EventMonitor. Query results are cached in per-event and per-routine maps. onRoutineLoaded,
 * onRoutineRemoved and onFinished call clearCaches after changing rows, so later reads go back to
 * the table. lastRunByRoutine holds the last accepted run time per routine, and run uses it to
 * skip duplicate runs.
 */
package app.routine;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;

import com.raltatia.datacollection.schedules.timebased.OneShotReceiver;
import com.raltatia.datacollection.schedules.timebased.PeriodicReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.condition.Condition;
import app.config.AppBootstrap;
import sdk.collector.core.config.AppConfig;
import sdk.collector.core.endpoint.UrlProvider;
import app.measurement.Instruction;
import app.telephony.measurement.MeasurementType;
import app.measurement.TypedInstruction;
import app.measurement.monitor.ContinuousMonitor;
import sdk.collector.core.measurement.state.CollectionState;
import app.runner.InstructionRunner;
import app.schedule.DelayedRoutine;
import app.schedule.EventMonitor;
import app.schedule.OneShotRoutine;
import app.schedule.PeriodicWait;
import app.schedule.RoutineTrigger;
import app.schedule.RoutineTriggerType;
import app.schedule.RoutineWait;
import app.schedule.Schedule;
import app.schedule.alarm.AlarmStore;
import app.upload.DailyReportPolicy;
import app.upload.RemoteSettings;
import app.upload.Report;
import app.upload.ReportSendTask;
import app.upload.ReportSender;
import app.upload.UploadScheduler;
import app.upload.UploadStarter;
import app.upload.UploadTimerTask;
import app.util.AppState;
import app.telephony.util.PrefsProvider;
import common.model.TestConfig;
import core.util.AppContext;

import org.json.JSONObject;

/**
 * Built only through InstanceHolder, so every caller shares the same caches, the same EventMonitor
 * and the same duplicate-run times.
 */
public class RoutineScheduler implements RoutineListener {
   /**
    * Waits to hand to the EventMonitor for each event. scheduleRoutinesForEvent fills it lazily
    * from both plain SCHEDULE rows and the PERIODIC or ONE_SHOT rows that readSchedules turns into
    * waits.
    */
   public final Map<EventMonitor.Event, List<RoutineWait>> cachedRoutinesByEvent = new HashMap<>();
   /**
    * Events each routine needs before a time-based run, read from its rows with IS_WAITING >= 0.
    * An empty list means the routine depends on no event.
    */
   public final Map<String, List<EventMonitor.Event>> waitingEventsByRoutine = new HashMap<>();
   /**
    * Whether any row for the event has a non-null INTERRUPTER value, either 0 or 1. It is computed
    * once per event in onEventFired and decides whether interruptByEvent is called at all.
    */
   public final Map<EventMonitor.Event, Boolean> eventHasInterrupters = new HashMap<>();
   /**
    * Instructions bound to a non-time event, built from rows whose INTERRUPTED value was not 1
    * when the list was read.
    */
   public final Map<EventMonitor.Event, List<Instruction>> measurementsByEvent = new HashMap<>();
   /**
    * Instructions from a routine's PERIODIC or ONE_SHOT rows, used by runTimeBasedMeasurement.
    * Lists for the routines named video and video_wifi are rebuilt on every call.
    */
   public final Map<String, List<Instruction>> measurementsByRoutine = new HashMap<>();
   /**
    * Whether the event has any row with a non-empty IS_WAITING value. runMeasurementsForEvent uses
    * it to skip the query for waiting routines.
    */
   public final Map<EventMonitor.Event, Boolean> waitingForEventCache = new HashMap<>();
   /**
    * Whether an alarm row exists for a routine name. clearCaches leaves this map untouched, so an
    * entry lasts for the life of the instance.
    */
   public final Map<String, Boolean> hasAlarmCache = new HashMap<>();
   /**
    * Wall-clock time of the last accepted run for each routine under duplicate check method 1. run
    * also reads and writes it under the map's own lock, so the check and the record happen as one
    * step.
    */
   public final Map<String, Long> lastRunByRoutine = new ConcurrentHashMap<>();
   public RoutineDatabase routineDatabase;
   public AlarmStore alarmStore;
   public EventMonitor eventMonitor;
   /**
    * Its config settings JSON supplies duplicate_check_method and duplicate_threshold_ms on every
    * run.
    */
   public final AppBootstrap settingsManager;

   /**
    * Private, so the only instance is InstanceHolder.INSTANCE. It binds the shared database, alarm
    * store and bootstrap singletons and creates its own EventMonitor.
    */
   private RoutineScheduler() {
      this.routineDatabase = RoutineDatabase.getInstance();
      this.alarmStore = AlarmStore.getInstance();
      this.eventMonitor = new EventMonitor();
      this.settingsManager = AppBootstrap.getInstance();
   }

   @Override
   public void onNamesLoaded(List<String> names) {
      for (String name : names) {
         this.onRoutineRemoved(name);
      }
   }

   @Override
   public void onErrorCode(int code) {
      ErrorCodeHandler.Holder.INSTANCE.handle(code);
   }

   @Override
   public void onFinished() {
      // An empty having clause is passed here, where startStopContinuousMonitors passes an
      // interrupt-state filter. Every monitor required by the returned measurements is stopped
      // before their rows are deleted.
      for (Instruction instruction : this.routineDatabase.getListenerMeasurements("")) {
         for (ContinuousMonitor monitor : instruction.measurement.getRequiredListeners()) {
            monitor.stop();
         }
      }

      SQLiteDatabase database = this.routineDatabase.getDatabase();

      // Each statement has its own try, so a failed delete does not skip the vacuum. Failures of
      // either statement are dropped.
      try {
         database.execSQL("delete from routines");
      } catch (Exception ignored) {
      }

      try {
         database.execSQL("vacuum;");
      } catch (Exception ignored) {
      }

      // Runs after the delete, so the routine names that each deleteStaleAlarms call collects come
      // from the emptied table.
      this.clearCaches();
      this.deleteStaleAlarms(EventMonitor.Event.PERIODIC.name());
      this.deleteStaleAlarms(EventMonitor.Event.ONE_SHOT.name());
   }

   @Override
   public void onEventFired(EventMonitor.Event event, String routineName) {
      AppConfig config = AppBootstrap.getInstance().config;
      UploadScheduler uploadScheduler = UploadScheduler.Holder.INSTANCE;
      // The scheduler gets the current config before the check, because the sending delays below
      // are read from its settings.
      uploadScheduler.config = config;
      boolean sendDue;
      // The labelled block leaves sendDue as computed only when the state is not restricted and
      // the hourly gate passes. Every other path drops out of the synchronized block and sets
      // sendDue to false.
      checkSend: {
         // Locking on the shared scheduler stops concurrent callers from interleaving their reads
         // and writes of the static lastCheckTime and lastSendTime.
         synchronized (uploadScheduler) {
            if (!AppState.isRestricted()) {
               // Zero means the time has not been loaded in this process yet, so it is read from
               // RemoteSettings once.
               if (UploadScheduler.lastCheckTime == 0L) {
                  UploadScheduler.lastCheckTime = RemoteSettings.getInstance().getLastCheck(Report.Kind.STANDARD);
               }

               // at most one send check per hour
               if (System.currentTimeMillis() >= UploadScheduler.lastCheckTime + 3600000L) {
                  // Same lazy load for the last send time. If storage has none either, the install
                  // time becomes the baseline.
                  if (UploadScheduler.lastSendTime == 0L) {
                     UploadScheduler.lastSendTime = RemoteSettings.getInstance().getLastSend(Report.Kind.STANDARD);
                  }

                  if (UploadScheduler.lastSendTime == 0L) {
                     UploadScheduler.lastSendTime = AppState.getInstallTime(AppContext.context);
                  } else if (UploadScheduler.lastSendTime > System.currentTimeMillis()) {
                     // A future time, e.g. after a clock change, is dropped in memory as in storage.
                     RemoteSettings.getInstance().clearLastSend(Report.Kind.STANDARD);
                     UploadScheduler.lastSendTime = AppState.getInstallTime(AppContext.context);
                  }

                  // The delays default to 12 hours (43200000 ms) and 72 hours (259200000 ms).
                  // JSONObject.getLong throws when a key is missing or its value is not numeric,
                  // and the catch keeps the default in both cases.
                  long lastSendTime = UploadScheduler.lastSendTime;
                  JSONObject settings = ((AppConfig) uploadScheduler.config).settings.json;
                  long minSendingDelay = 43200000L;
                  try {
                     minSendingDelay = settings.getLong("core_min_sending_delay_ms");
                  } catch (Exception ignored) {
                  }

                  long maxSendingDelay = 259200000L;
                  try {
                     maxSendingDelay = settings.getLong("core_max_sending_delay_ms");
                  } catch (Exception ignored) {
                  }

                  sendDue = uploadScheduler.isSendDue(lastSendTime, minSendingDelay, maxSendingDelay);
                  // On a due result the send time is recorded at once, before the upload runs, so
                  // later events within the gate do not count it as due again. The upload task
                  // runs 10 seconds later on a new Timer that is passed to the task.
                  if (sendDue) {
                     UploadScheduler.lastSendTime = System.currentTimeMillis();
                     Timer timer = new Timer();
                     timer.schedule(new UploadTimerTask(uploadScheduler, timer), 10000L);
                  }
                  break checkSend;
               }
            }
         }
         sendDue = false;
      }

      // Starts the uploader only when a send is due and its started flag is still false.
      if (sendDue && !UploadStarter.Status.started) {
         UploadStarter.start();
      }

      // The daily report is checked on every event, apart from the hourly gate above. It is sent
      // on a new thread, so this handler does not wait for the send to finish.
      if (DailyReportPolicy.isDue(config, RemoteSettings.getInstance())) {
         ReportSender sender = new ReportSender(UrlProvider.create(PrefsProvider.Holder.INSTANCE), config);
         RemoteSettings.Request request = new RemoteSettings.Request();
         request.kind = Report.Kind.DAILY;
         new Thread(new ReportSendTask(sender, request)).start();
      }

      // EMPTY events serve only to trigger the upload and daily-report checks above.
      if (event == EventMonitor.Event.EMPTY) {
         return;
      }

      // Time-based events run the named routine's measurements directly. They are excluded from
      // runMeasurementsForEvent further down.
      if (event.isTimeBased()) {
         this.runTimeBasedMeasurement(event, routineName);
      }

      // The first refresh step reapplies interrupter state, then rebuilds monitoring: it stops the
      // events that have manifest receivers and starts only the events some routine is waiting on.
      if (event == EventMonitor.Event.REFRESH_BASE_ROUTINES) {
         // Collects each event that has an interrupter row (INTERRUPTER = 1), once per event
         // through group by 1.
         ArrayList<String> interrupterEvents = new ArrayList<>();
         SQLiteDatabase database = this.routineDatabase.getDatabase();
         StringBuilder builder = new StringBuilder("select ");
         builder.append(RoutineDatabase.Column.EVENT);
         builder.append(" from ");
         builder.append("routines");
         builder.append(" where ");
         builder.append(RoutineDatabase.Column.INTERRUPTER);
         builder.append(" is not null  and ");
         builder.append(RoutineDatabase.Column.INTERRUPTER);
         builder.append(" = 1  group by 1 ;");
         Cursor cursor = database.rawQuery(builder.toString(), null);
         if (cursor.moveToFirst()) {
            do {
               interrupterEvents.add(cursor.getString(0));
            } while (cursor.moveToNext());
         }

         cursor.close();
         // Only events that are being monitored right now are passed to interruptByEvent. Its
         // result is not used here.
         for (String eventName : interrupterEvents) {
            if (this.eventMonitor.isMonitoring(eventName)) {
               this.routineDatabase.interruptByEvent(eventName);
            }
         }

         for (EventMonitor.Event manifestEvent : EventMonitor.Event.getEventsWithManifestReceivers()) {
            manifestEvent.stopMonitoring();
         }

         // This query has no group by, so an event that several routines wait on is started once
         // per row. valueOf throws if a stored name is not an Event constant.
         ArrayList<EventMonitor.Event> waitingEvents = new ArrayList<>();
         SQLiteDatabase waitingDatabase = this.routineDatabase.getDatabase();
         StringBuilder waitingBuilder = new StringBuilder("select ");
         waitingBuilder.append(RoutineDatabase.Column.EVENT);
         waitingBuilder.append(" from ");
         waitingBuilder.append("routines");
         waitingBuilder.append(" where ");
         waitingBuilder.append(RoutineDatabase.Column.IS_WAITING);
         waitingBuilder.append("=1");
         Cursor waitingCursor = waitingDatabase.rawQuery(waitingBuilder.toString(), null);
         if (waitingCursor.moveToFirst()) {
            do {
               waitingEvents.add(EventMonitor.Event.valueOf(waitingCursor.getString(0)));
            } while (waitingCursor.moveToNext());
         }

         waitingCursor.close();
         for (EventMonitor.Event waitingEvent : waitingEvents) {
            waitingEvent.startMonitoring();
         }
      }

      // Cached per event. SQL max over INTERRUPTER returns '1' or '0' when any row holds a value
      // and null when none does. For example, rows with null and 0 give '0', which yields true.
      Boolean hasInterrupters = this.eventHasInterrupters.get(event);
      if (hasInterrupters == null) {
         String maxInterrupter = DatabaseUtils.stringForQuery(this.routineDatabase.getDatabase(),
               "select max(interrupter) from routines where event ='" + event + "'", null);
         boolean found;
         if (maxInterrupter != null) {
            found = maxInterrupter.equals("1") || maxInterrupter.equals("0");
         } else {
            found = false;
         }

         hasInterrupters = found;
         this.eventHasInterrupters.put(event, hasInterrupters);
      }

      if (hasInterrupters) {
         // interruptByEvent reports two flags, whether routines became interrupted and whether
         // routines were restored, and each one is handled separately below.
         RoutineDatabase.InterruptResult result = this.routineDatabase.interruptByEvent(event.name());
         boolean interrupted = result.interrupted;
         boolean restored = result.restored;
         if (interrupted) {
            // On interruption, the continuous monitors of fully interrupted routines stop, their
            // pending waits are cancelled, and every uninterrupter event is scheduled.
            this.startStopContinuousMonitors(this.routineDatabase, RoutineDatabase.InterruptState.INTERRUPTED);
            SQLiteDatabase database = this.routineDatabase.getDatabase();
            ArrayList<RoutineWait> interruptedWaits = new ArrayList<>();
            // A non-periodic schedule counts as interrupted only when the smallest non-null
            // INTERRUPTED value among its rows is 1. A schedule that still has a row with 0 is not
            // cancelled.
            StringBuilder builder = new StringBuilder("select ");
            builder.append(RoutineDatabase.Column.SCHEDULE);
            builder.append(" from ");
            builder.append("routines");
            builder.append(" where ");
            builder.append(RoutineDatabase.Column.SCHEDULE);
            builder.append(" is not null  and ");
            builder.append(RoutineDatabase.Column.SCHEDULE);
            builder.append(" <>'");
            builder.append(EventMonitor.Event.PERIODIC.name());
            builder.append("' group by ");
            builder.append(RoutineDatabase.Column.SCHEDULE);
            builder.append(" having min(");
            builder.append(RoutineDatabase.Column.INTERRUPTED);
            builder.append(") = 1 ;");
            Cursor cursor = database.rawQuery(builder.toString(), null);
            if (cursor.moveToFirst()) {
               do {
                  interruptedWaits.add(new RoutineWait(cursor.getString(0)));
               } while (cursor.moveToNext());
            }

            cursor.close();
            // Periodic waits carry a name, a delay and a period, so they are rebuilt from each
            // interrupted PERIODIC row rather than grouped by schedule.
            StringBuilder periodicBuilder = new StringBuilder();
            periodicBuilder.append("select ");
            periodicBuilder.append(RoutineDatabase.Column.NAME);
            periodicBuilder.append(", ");
            periodicBuilder.append(RoutineDatabase.Column.PDC_DELAY);
            periodicBuilder.append(", ");
            periodicBuilder.append(RoutineDatabase.Column.PDC_PERIOD);
            periodicBuilder.append("  from ");
            periodicBuilder.append("routines");
            periodicBuilder.append(" where ");
            periodicBuilder.append(RoutineDatabase.Column.SCHEDULE);
            periodicBuilder.append(" is not null  and ");
            periodicBuilder.append(RoutineDatabase.Column.SCHEDULE);
            periodicBuilder.append(" ='");
            periodicBuilder.append(EventMonitor.Event.PERIODIC.name());
            periodicBuilder.append("' and ");
            periodicBuilder.append(RoutineDatabase.Column.INTERRUPTED);
            periodicBuilder.append(" = 1 ;");
            Cursor periodicCursor = database.rawQuery(periodicBuilder.toString(), null);
            if (periodicCursor.moveToFirst()) {
               do {
                  interruptedWaits.add(new PeriodicWait(periodicCursor.getString(0), periodicCursor.getLong(1),
                        periodicCursor.getLong(2)));
               } while (periodicCursor.moveToNext());
            }

            periodicCursor.close();
            for (RoutineWait wait : interruptedWaits) {
               this.eventMonitor.cancel(wait);
            }

            // Rows with INTERRUPTER = 0 are the uninterrupter rows written by onRoutineLoaded. One
            // wait per event is scheduled.
            ArrayList<RoutineWait> uninterruptedWaits = new ArrayList<>();
            SQLiteDatabase uninterruptedDatabase = this.routineDatabase.getDatabase();
            StringBuilder uninterruptedBuilder = new StringBuilder("select ");
            uninterruptedBuilder.append(RoutineDatabase.Column.EVENT);
            uninterruptedBuilder.append(" from ");
            uninterruptedBuilder.append("routines");
            uninterruptedBuilder.append(" where ");
            uninterruptedBuilder.append(RoutineDatabase.Column.INTERRUPTER);
            uninterruptedBuilder.append(" = 0  group by 1 ;");
            Cursor uninterruptedCursor = uninterruptedDatabase.rawQuery(uninterruptedBuilder.toString(), null);
            if (uninterruptedCursor.moveToFirst()) {
               do {
                  uninterruptedWaits.add(new RoutineWait(uninterruptedCursor.getString(0)));
               } while (uninterruptedCursor.moveToNext());
            }

            uninterruptedCursor.close();
            for (RoutineWait wait : uninterruptedWaits) {
               this.eventMonitor.schedule(wait);
            }
         }

         if (restored) {
            // Restoring starts the monitors of routines that now have no interrupted row.
            this.startStopContinuousMonitors(this.routineDatabase, RoutineDatabase.InterruptState.NOT_INTERRUPTED);
         }
      }

      // The second refresh step comes after interrupt handling. Every monitored event with rows
      // that hold a delay is re-evaluated and its waits are scheduled again, then periodic
      // routines that have fallen behind are run.
      if (event == EventMonitor.Event.REFRESH_BASE_ROUTINES) {
         ArrayList<String> delayedEvents = new ArrayList<>();
         SQLiteDatabase database = this.routineDatabase.getDatabase();
         StringBuilder builder = new StringBuilder("select ");
         builder.append(RoutineDatabase.Column.EVENT);
         builder.append(" from ");
         builder.append("routines");
         builder.append(" where ");
         builder.append(RoutineDatabase.Column.PDC_DELAY);
         builder.append(" is not null  group by 1 ;");
         Cursor cursor = database.rawQuery(builder.toString(), null);
         if (cursor.moveToFirst()) {
            do {
               delayedEvents.add(cursor.getString(0));
            } while (cursor.moveToNext());
         }

         cursor.close();
         for (String eventName : delayedEvents) {
            if (this.eventMonitor.isMonitoring(eventName)) {
               this.routineDatabase.interruptByEvent(eventName);
               this.scheduleRoutinesForEvent(EventMonitor.Event.valueOf(eventName));
            }
         }

         this.runOverduePeriodicMeasurements();
      }

      // Only non-time events run their bound measurements here. Every event, time-based or not,
      // ends by scheduling its waits.
      if (!event.isTimeBased()) {
         this.runMeasurementsForEvent(event);
      }

      this.scheduleRoutinesForEvent(event);
   }

   /**
    * Runs periodic routines that have fallen behind. A routine is overdue when its last run is
    * more than 1.5 periods ago, or, if it has never run, when the collection start is more than
    * 1.5 delays ago.
    */
   private void runOverduePeriodicMeasurements() {
      RoutineDatabase database = RoutineDatabase.getInstance();
      ArrayList<Instruction> overdue = new ArrayList<>();
      SQLiteDatabase sqLiteDatabase = database.getDatabase();
      // The inner select aggregates over all of a routine's rows, so each DEVICE_BOOT row is
      // paired with the routine's measurement and save values from whichever rows hold them. The
      // outer filter keeps routines with a period of at least one minute (60000 ms) whose largest
      // waiting value is not 1.
      StringBuilder builder = new StringBuilder("select aaa.");
      builder.append(RoutineDatabase.Column.NAME);
      builder.append(", ");
      builder.append(RoutineDatabase.Column.PDC_DELAY);
      builder.append(", ");
      builder.append(RoutineDatabase.Column.PDC_PERIOD);
      builder.append(", ");
      builder.append(RoutineDatabase.Column.LAST_RUN);
      builder.append(", ");
      builder.append("periodic_measurement");
      builder.append(", ");
      builder.append("should_save");
      builder.append(" from ");
      builder.append("routines");
      builder.append(" aaa  inner join    (select ");
      builder.append(RoutineDatabase.Column.NAME);
      builder.append("    , max(");
      builder.append(RoutineDatabase.Column.IS_WAITING);
      builder.append(") as ");
      builder.append("waiting");
      builder.append("    , max(");
      builder.append(RoutineDatabase.Column.MEASUREMENT);
      builder.append(") as ");
      builder.append("periodic_measurement");
      builder.append("    , max(");
      builder.append(RoutineDatabase.Column.SAVE);
      builder.append(") as ");
      builder.append("should_save");
      builder.append("     from ");
      builder.append("routines");
      builder.append(" group by 1) bbb  on bbb.");
      builder.append(RoutineDatabase.Column.NAME);
      builder.append(" = aaa.");
      builder.append(RoutineDatabase.Column.NAME);
      builder.append("  where ");
      builder.append(RoutineDatabase.Column.EVENT);
      builder.append("= '");
      builder.append(EventMonitor.Event.DEVICE_BOOT);
      builder.append("' AND ");
      builder.append(RoutineDatabase.Column.PDC_PERIOD);
      builder.append(" >= ");
      builder.append(60000);
      builder.append(" AND ");
      builder.append("waiting");
      builder.append(" is not 1;");
      Cursor cursor = sqLiteDatabase.rawQuery(builder.toString(), null);
      if (cursor.moveToFirst()) {
         do {
            long lastRun = cursor.getLong(cursor.getColumnIndex(RoutineDatabase.Column.LAST_RUN.name()));
            long period = cursor.getLong(cursor.getColumnIndex(RoutineDatabase.Column.PDC_PERIOD.name()));
            long delay = cursor.getLong(cursor.getColumnIndex(RoutineDatabase.Column.PDC_DELAY.name()));
            String measurementName = cursor.getString(cursor.getColumnIndex("periodic_measurement"));
            String name = cursor.getString(cursor.getColumnIndex(RoutineDatabase.Column.NAME.name()));
            boolean save = cursor.getInt(cursor.getColumnIndex("should_save")) == 1;
            MeasurementType type = database.parseMeasurement(measurementName);
            long currentTimeMillis = System.currentTimeMillis();
            boolean isOverdue;
            if (lastRun == 0L) {
               // never run: measure the delay from the timestamp that starts the collection id
               String collectionId = CollectionState.getInstance().getId();
               long startTime;
               // The first 13 characters of the id are parsed as epoch milliseconds. Shorter or
               // non-numeric ids give 0, which makes the routine overdue unless its delay is
               // enormous.
               if (collectionId.length() >= 13) {
                  try {
                     startTime = Long.parseLong(collectionId.substring(0, 13));
                  } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
                     startTime = 0L;
                  }
               } else {
                  startTime = 0L;
               }

               // Example: a delay of 600000 ms gives a 900000 ms limit, so a collection that
               // started 16 minutes ago is overdue and one that started 14 minutes ago is not. The
               // product is computed as a float.
               isOverdue = currentTimeMillis - startTime > delay * 1.5F;
            } else {
               // Example: a period of 3600000 ms (one hour) makes the routine overdue once 5400000
               // ms, or 90 minutes, have passed since LAST_RUN.
               isOverdue = currentTimeMillis - lastRun > period * 1.5F;
            }

            // Rows whose measurement name does not parse are skipped.
            if (isOverdue && type != null) {
               overdue.add(new Instruction(name, type, save));
            }
         } while (cursor.moveToNext());
      }

      cursor.close();
      // Only the routine name is used. runTimeBasedMeasurement reloads the instructions and
      // applies the duplicate checks itself.
      for (Instruction instruction : overdue) {
         String overdueRoutineName = instruction.routineName;
         this.runTimeBasedMeasurement(EventMonitor.Event.PERIODIC, overdueRoutineName);
      }
   }

   /**
    * Releases the routines that were waiting for this event, then runs every measurement bound to
    * the event.
    */
   private void runMeasurementsForEvent(EventMonitor.Event event) {
      Boolean possiblyWaiting = this.waitingForEventCache.get(event);
      if (possiblyWaiting == null) {
         // In SQLite, count(*)>0 yields 1 or 0, hence the comparison with 1L. The answer is cached
         // per event until clearCaches.
         possiblyWaiting = DatabaseUtils.longForQuery(this.routineDatabase.getDatabase(),
               "select count(*)>0 from routines where " + RoutineDatabase.Column.IS_WAITING
                     + " is not null AND " + RoutineDatabase.Column.IS_WAITING + "<>'' AND "
                     + RoutineDatabase.Column.EVENT + "='" + event + "'", null) == 1L;
         this.waitingForEventCache.put(event, possiblyWaiting);
      }

      if (possiblyWaiting) {
         ArrayList<String> waitingRoutines = new ArrayList<>();
         // For PERIODIC the list stays empty, so no waiting flag is cleared and EventWaitTask
         // receives an empty list.
         if (event != EventMonitor.Event.PERIODIC) {
            SQLiteDatabase database = this.routineDatabase.getDatabase();
            StringBuilder builder = new StringBuilder("select ");
            builder.append(RoutineDatabase.Column.NAME);
            builder.append(" from ");
            builder.append("routines");
            builder.append(" where ");
            builder.append(RoutineDatabase.Column.EVENT);
            builder.append(" = '");
            builder.append(event);
            builder.append("' and ");
            builder.append(RoutineDatabase.Column.IS_WAITING);
            builder.append(" = 1  group by 1;");
            Cursor cursor = database.rawQuery(builder.toString(), null);
            if (cursor.moveToFirst()) {
               do {
                  waitingRoutines.add(cursor.getString(0));
               } while (cursor.moveToNext());
            }

            cursor.close();
         }

         for (String waitingRoutine : waitingRoutines) {
            // The flags are cleared here, ahead of the two-second delay, and not by the task.
            this.routineDatabase.setRoutineWaitingState(waitingRoutine, event, false);
         }

         EventWaitTask task = new EventWaitTask(this, waitingRoutines, event);
         // A new single-thread executor is created for each call. It is shut down at once; the
         // delayed task still runs, and its thread ends after it.
         ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
         // The two-second delay passes on the executor's thread, so this method continues at once.
         executor.schedule(task, 2L, TimeUnit.SECONDS);
         executor.shutdown();
      }

      // The list is cached per event and holds the rows whose INTERRUPTED value was not 1 when it
      // was built. It stays until clearCaches.
      List<Instruction> instructions = this.measurementsByEvent.get(event);
      if (instructions == null) {
         RoutineDatabase database = this.routineDatabase;
         ArrayList<Instruction> eventInstructions = new ArrayList<>();
         SQLiteDatabase sqLiteDatabase = database.getDatabase();
         StringBuilder builder = new StringBuilder("select ");
         builder.append(RoutineDatabase.Column.NAME);
         builder.append(", ");
         builder.append(RoutineDatabase.Column.MEASUREMENT);
         builder.append(", ");
         builder.append(RoutineDatabase.Column.SAVE);
         builder.append(" from ");
         builder.append("routines");
         builder.append(" where ");
         builder.append(RoutineDatabase.Column.EVENT);
         builder.append(" = '");
         builder.append(event);
         builder.append("' and ");
         builder.append(RoutineDatabase.Column.MEASUREMENT);
         builder.append(" is not null  and (");
         builder.append(RoutineDatabase.Column.INTERRUPTED);
         builder.append(" <> 1 or ");
         builder.append(RoutineDatabase.Column.INTERRUPTED);
         builder.append(" is null );");
         Cursor cursor = sqLiteDatabase.rawQuery(builder.toString(), null);
         if (cursor.moveToFirst()) {
            do {
               MeasurementType type = database.parseMeasurement(
                     cursor.getString(cursor.getColumnIndex(RoutineDatabase.Column.MEASUREMENT.getName())));
               // Measurement names that do not parse give null and are dropped.
               if (type != null) {
                  eventInstructions.add(new Instruction(
                        cursor.getString(cursor.getColumnIndex(RoutineDatabase.Column.NAME.getName())), type,
                        cursor.getInt(cursor.getColumnIndex(RoutineDatabase.Column.SAVE.getName())) == 1));
               }
            } while (cursor.moveToNext());
         }

         cursor.close();
         this.measurementsByEvent.put(event, eventInstructions);
         instructions = eventInstructions;
      }

      // Falls back to method 1 and a one-hour threshold (3600000 ms) when a key is missing or its
      // value is not numeric.
      JSONObject settings = this.settingsManager.config.settings.json;
      int duplicateCheckMethod = 1;
      try {
         duplicateCheckMethod = settings.getInt("duplicate_check_method");
      } catch (Exception ignored) {
      }

      long duplicateThreshold = 3600000L;
      try {
         duplicateThreshold = settings.getLong("duplicate_threshold_ms");
      } catch (Exception ignored) {
      }

      for (Instruction instruction : instructions) {
         // The cached Instruction objects are reused across firings, so lastRunOffset is set back
         // to -1 before every run.
         instruction.lastRunOffset = -1L;
         this.run(instruction, duplicateCheckMethod, duplicateThreshold);
      }
   }

   @Override
   public void onRoutineRemoved(String name) {
      // The waits are cancelled before the rows are deleted, because getRoutineSchedules reads
      // them from those rows.
      for (RoutineWait wait : this.routineDatabase.getRoutineSchedules(name)) {
         this.eventMonitor.cancel(wait);
      }

      SQLiteDatabase database = this.routineDatabase.getDatabase();
      StringBuilder builder = new StringBuilder("delete from routines where ");
      builder.append(RoutineDatabase.Column.NAME);
      builder.append("='");
      // escapeSql doubles single quotes, so a name such as o'clock stays inside the quoted
      // literal. A failed delete is ignored.
      builder.append(escapeSql(name));
      builder.append("'");
      String deleteQuery = builder.toString();

      try {
         database.execSQL(deleteQuery);
      } catch (Exception ignored) {
      }

      // A routine's rows can sit under any event, so every cached view of the table is dropped
      // rather than single entries.
      this.clearCaches();
   }

   @Override
   @SuppressLint("NewApi")
   public void onStopped() {
      // On API 26 and later, cancels every job returned by AppContext.getPendingJobs. On older
      // versions it does nothing.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         JobScheduler jobScheduler = AppContext.context.getSystemService(JobScheduler.class);
         for (JobInfo info : AppContext.getPendingJobs(jobScheduler)) {
            jobScheduler.cancel(info.getId());
         }
      }
   }

   @Override
   public void onRoutineLoaded(Routine routine) {
      RoutineDatabase routines = this.routineDatabase;
      SQLiteDatabase database = routines.getDatabase();
      StringBuilder countBuilder = new StringBuilder("select count(*)  from routines where ");
      countBuilder.append(RoutineDatabase.Column.NAME);
      countBuilder.append(" = '");
      countBuilder.append(escapeSql(routine.name));
      countBuilder.append("';");
      RoutineTrigger existingTrigger;
      // The count query runs first, and the trigger is read only when rows exist.
      if (DatabaseUtils.longForQuery(database, countBuilder.toString(), null) > 0L
            && (existingTrigger = routine.schedule) instanceof Schedule) {
         if (existingTrigger instanceof DelayedRoutine) {
            DelayedRoutine delayedRoutine = (DelayedRoutine) existingTrigger;
            // Deletes the rows that carry a waiting state (IS_WAITING >= 0, which excludes NULL).
            // It then writes the new delay and period onto the remaining rows with a positive
            // period, and inserts fresh waiting rows for the routine's events.
            String deleteQuery = "delete from routines where " + RoutineDatabase.Column.NAME + " = '"
                  + escapeSql(routine.name) + "' AND " + RoutineDatabase.Column.IS_WAITING + " >= 0 ";
            SQLiteDatabase deleteDatabase = routines.getDatabase();

            try {
               deleteDatabase.execSQL(deleteQuery);
            } catch (Exception ignored) {
            }

            ContentValues values = new ContentValues();
            values.put(RoutineDatabase.Column.PDC_DELAY.name(), delayedRoutine.delay);
            values.put(RoutineDatabase.Column.PDC_PERIOD.name(), delayedRoutine.period);
            SQLiteDatabase updateDatabase = routines.getDatabase();
            StringBuilder whereBuilder = new StringBuilder();
            whereBuilder.append(RoutineDatabase.Column.NAME);
            whereBuilder.append("='");
            whereBuilder.append(escapeSql(routine.name));
            whereBuilder.append("' AND ");
            whereBuilder.append(RoutineDatabase.Column.PDC_PERIOD);
            whereBuilder.append(">0");
            updateDatabase.update("routines", values, whereBuilder.toString(), null);
            routines.insertEventsToWaitFor(delayedRoutine.events, routines.toContentValues(routine));
         }
      } else {
         SQLiteDatabase transactionDatabase = routines.getDatabase();
         // The replacement runs in one transaction. endTransaction in the finally block rolls back
         // whenever setTransactionSuccessful was not reached, so an exception leaves the old rows
         // in place.
         transactionDatabase.beginTransaction();
         try {
            SQLiteDatabase deleteDatabase = routines.getDatabase();
            StringBuilder deleteBuilder = new StringBuilder("delete from routines where ");
            deleteBuilder.append(RoutineDatabase.Column.NAME);
            deleteBuilder.append(" = '");
            deleteBuilder.append(escapeSql(routine.name));
            deleteBuilder.append("';");
            String deleteQuery = deleteBuilder.toString();

            try {
               deleteDatabase.execSQL(deleteQuery);
            } catch (Exception ignored) {
            }

            ContentValues values = routines.toContentValues(routine);
            RoutineTrigger trigger = routine.schedule;
            if (trigger instanceof RoutineTriggerType) {
               throw null;
            }

            // A Schedule yields one main row. Its EVENT is the schedule's event and its SCHEDULE
            // is ONE_SHOT or PERIODIC, and only PERIODIC rows also get a period. More rows come
            // from insertEventsToWaitFor and insertEvent.
            if (trigger instanceof Schedule) {
               Schedule schedule = (Schedule) trigger;
               ContentValues scheduleValues = new ContentValues(values);
               scheduleValues.put(RoutineDatabase.Column.EVENT.name(), schedule.event.name());
               scheduleValues.put(RoutineDatabase.Column.PDC_DELAY.name(), schedule.delay);
               boolean oneShot = schedule instanceof OneShotRoutine;
               String scheduleName = (oneShot ? EventMonitor.Event.ONE_SHOT : EventMonitor.Event.PERIODIC).name();
               scheduleValues.put(RoutineDatabase.Column.SCHEDULE.name(), scheduleName);
               if (!oneShot) {
                  scheduleValues.put(RoutineDatabase.Column.PDC_PERIOD.name(), ((DelayedRoutine) schedule).period);
               }

               routines.getDatabase().insert("routines", null, scheduleValues);
               routines.insertEventsToWaitFor(schedule.events, values);
               routines.insertEvent(routine, values, scheduleName);
            }

            // Each interrupter condition adds a row on the condition's event with INTERRUPTER
            // true, and a REFRESH_BASE_ROUTINES row whose SCHEDULE names that event.
            for (Condition condition : routine.interrupters) {
               SQLiteDatabase conditionDatabase = routines.getDatabase();
               ContentValues interrupterValues = new ContentValues(values);
               interrupterValues.put(RoutineDatabase.Column.EVENT.name(), condition.event.name());
               interrupterValues.put(RoutineDatabase.Column.INTERRUPTER.name(), Boolean.TRUE);
               conditionDatabase.insert("routines", null, interrupterValues);
               ContentValues refreshValues = new ContentValues(values);
               refreshValues.put(RoutineDatabase.Column.EVENT.name(), EventMonitor.Event.REFRESH_BASE_ROUTINES.name());
               refreshValues.put(RoutineDatabase.Column.SCHEDULE.name(), condition.event.name());
               conditionDatabase.insert("routines", null, refreshValues);

               // Each uninterrupter adds three rows: a scheduling row, a row marking it
               // INTERRUPTER false, and a REFRESH_BASE_ROUTINES row. Example: one condition with
               // two uninterrupters writes 2 + 2 × 3 = 8 rows.
               for (EventMonitor.Event uninterrupter : condition.uninterrupters) {
                  ContentValues scheduleValues = new ContentValues(values);
                  scheduleValues.put(RoutineDatabase.Column.EVENT.name(), uninterrupter.name());
                  scheduleValues.put(RoutineDatabase.Column.SCHEDULE.name(), condition.event.name());
                  conditionDatabase.insert("routines", null, scheduleValues);
                  ContentValues uninterrupterValues = new ContentValues(values);
                  uninterrupterValues.put(RoutineDatabase.Column.EVENT.name(), uninterrupter.name());
                  uninterrupterValues.put(RoutineDatabase.Column.INTERRUPTER.name(), Boolean.FALSE);
                  conditionDatabase.insert("routines", null, uninterrupterValues);
                  ContentValues uninterrupterRefreshValues = new ContentValues(values);
                  uninterrupterRefreshValues.put(RoutineDatabase.Column.EVENT.name(), EventMonitor.Event.REFRESH_BASE_ROUTINES.name());
                  uninterrupterRefreshValues.put(RoutineDatabase.Column.SCHEDULE.name(), uninterrupter.name());
                  conditionDatabase.insert("routines", null, uninterrupterRefreshValues);
               }
            }

            transactionDatabase.setTransactionSuccessful();
         } finally {
            transactionDatabase.endTransaction();
         }
      }

      // Runs on both branches, so no cached lookup outlives the change.
      this.clearCaches();
   }

   @Override
   public void onCleared() {
      OneShotReceiver oneShotReceiver = OneShotReceiver.getInstance();
      oneShotReceiver.cancel(new Intent(AppContext.context, OneShotReceiver.class));
      PeriodicReceiver periodicReceiver = PeriodicReceiver.getInstance();
      AlarmStore store = AlarmStore.getInstance();
      StringBuilder builder = new StringBuilder("select ");
      builder.append(AlarmStore.AlarmColumn.NAME.name());
      builder.append(" from ");
      builder.append("alarms");
      Cursor cursor = AlarmStore.database.rawQuery(builder.toString(), null);
      ArrayList<String> alarmNames = new ArrayList<>();
      if (cursor.moveToFirst()) {
         do {
            alarmNames.add(cursor.getString(0));
         } while (cursor.moveToNext());
      }

      cursor.close();
      periodicReceiver.cancelAlarms(store, alarmNames);
      for (Timer timer : PeriodicReceiver.timers.values()) {
         timer.cancel();
      }

      PeriodicReceiver.timers.clear();
   }

   /**
    * Resets the per-event and per-routine query caches. lastRunByRoutine and hasAlarmCache are
    * kept, so duplicate-run times and alarm lookups survive routine changes.
    */
   public void clearCaches() {
      this.measurementsByRoutine.clear();
      this.waitingForEventCache.clear();
      this.measurementsByEvent.clear();
      this.cachedRoutinesByEvent.clear();
      this.eventHasInterrupters.clear();
      this.waitingEventsByRoutine.clear();
   }

   /**
    * Deletes every alarm row whose name does not belong to a routine with a row under the given
    * event. Calling it for two events in a row leaves only the alarms whose names appear under
    * both.
    */
   public final void deleteStaleAlarms(String event) {
      ArrayList<String> names = new ArrayList<>();
      SQLiteDatabase database = this.routineDatabase.getDatabase();
      StringBuilder builder = new StringBuilder("select ");
      builder.append(RoutineDatabase.Column.NAME);
      builder.append(" from ");
      builder.append("routines");
      builder.append(" where ");
      builder.append(RoutineDatabase.Column.EVENT);
      builder.append(" is not null  AND ");
      builder.append(RoutineDatabase.Column.EVENT);
      builder.append("='");
      builder.append(escapeSql(event));
      builder.append("' group by 1;");
      Cursor cursor = database.rawQuery(builder.toString(), null);
      if (cursor.moveToFirst()) {
         do {
            names.add(escapeSql(cursor.getString(0)));
         } while (cursor.moveToNext());
      }

      cursor.close();
      // Names are escaped when read and joined inside one quoted list. For example, the names a
      // and b give not in ('a','b').
      String joinedNames = TextUtils.join("','", names);
      StringBuilder deleteBuilder = new StringBuilder("delete from alarms where ");
      deleteBuilder.append(AlarmStore.AlarmColumn.NAME);
      deleteBuilder.append(" not in ('");
      deleteBuilder.append(joinedNames);
      deleteBuilder.append("')");
      String deleteQuery = deleteBuilder.toString();
      SQLiteDatabase alarmDatabase = AlarmStore.database;

      try {
         alarmDatabase.execSQL(deleteQuery);
      } catch (Exception ignored) {
      }
   }

   /**
    * Guards against duplicate runs. Method 1 checks the in-memory lastRunByRoutine. Any other
    * method runs at once, and method 2 has already been checked in runTimeBasedMeasurement. A null
    * instruction or measurement is ignored.
    */
   public void run(Instruction instruction, int duplicateCheckMethod, long duplicateThreshold) {
      if (instruction != null && instruction.measurement != null) {
         if (duplicateCheckMethod == 1) {
            long currentTimeMillis = System.currentTimeMillis();
            RoutineDatabase database = this.routineDatabase;
            Map<String, Long> lastRuns = this.lastRunByRoutine;
            String name = instruction.routineName;
            long period = 0L;
            // The period comes from the routine's first PeriodicWait. Routines without one keep
            // period 0, which gives a zero threshold, so they run unless the clock has gone
            // backwards.
            for (RoutineWait wait : database.getRoutineSchedules(name)) {
               if (wait instanceof PeriodicWait) {
                  period = ((PeriodicWait) wait).period;
                  break;
               }
            }

            boolean shouldRun = false;
            // The check and the record are one step, so two threads cannot both pass it.
            synchronized (lastRuns) {
               Long lastRun = lastRuns.get(name);
               // the duplicate threshold only applies to routines whose period is over a minute
               long threshold = period > 60000L ? duplicateThreshold : 0L;
               // Example: with a 15-minute period (900000 ms) and the default 3600000 ms
               // threshold, a run 40 minutes after the last accepted one is skipped, and a run
               // after 61 minutes goes ahead.
               if (lastRun == null || currentTimeMillis - lastRun >= threshold) {
                  lastRuns.put(name, currentTimeMillis);
                  shouldRun = true;
               }
            }

            if (shouldRun) {
               // runInstruction is called outside the lock, so a long measurement does not hold up
               // other routines' checks.
               this.runInstruction(instruction);
               return;
            }

            return;
         }

         this.runInstruction(instruction);
      }
   }

   /**
    * When the routine has an alarm, stamps LAST_RUN on all of its rows, then calls the runner's
    * run method directly. LAST_RUN feeds runOverduePeriodicMeasurements and duplicate check method
    * 2.
    */
   public void runInstruction(Instruction instruction) {
      String name = instruction.routineName;
      Map<String, Boolean> alarmCache = this.hasAlarmCache;
      boolean hasAlarm;
      // Whether an alarm exists is looked up once per name and then read from the cache. Later
      // changes to the alarms table are not seen here.
      if (alarmCache != null && alarmCache.containsKey(name)) {
         hasAlarm = this.hasAlarmCache.get(name);
      } else {
         hasAlarm = DatabaseUtils.longForQuery(AlarmStore.database, "select count(*) from alarms where "
               + AlarmStore.AlarmColumn.NAME.name() + " = '" + escapeSql(name) + "'", null) > 0L;
         this.hasAlarmCache.put(name, hasAlarm);
      }

      if (hasAlarm) {
         RoutineDatabase database = this.routineDatabase;
         long currentTimeMillis = System.currentTimeMillis();
         ContentValues values = new ContentValues();
         values.put(RoutineDatabase.Column.LAST_RUN.name(), currentTimeMillis);
         database.getDatabase().update("routines", values,
               RoutineDatabase.Column.NAME + " = '" + escapeSql(name) + "'", null);
      }

      new InstructionRunner(instruction).run();
   }

   /**
    * Schedules every non-interrupted wait that this event starts. The plain schedules, grouped and
    * with PERIODIC and ONE_SHOT excluded, come first. The timed ones follow, and readSchedules
    * adds them to the same list from a second cursor.
    */
   public void scheduleRoutinesForEvent(EventMonitor.Event event) {
      if (event == EventMonitor.Event.REFRESH_BASE_ROUTINES) {
         // A refresh also starts the continuous monitors of routines with no interrupted row
         // before any wait is scheduled.
         this.startStopContinuousMonitors(this.routineDatabase, RoutineDatabase.InterruptState.NOT_INTERRUPTED);
      }

      List<RoutineWait> waits = this.cachedRoutinesByEvent.get(event);
      if (waits == null) {
         RoutineDatabase database = this.routineDatabase;
         SQLiteDatabase sqLiteDatabase = database.getDatabase();
         ArrayList<RoutineWait> eventWaits = new ArrayList<>();
         StringBuilder builder = new StringBuilder("select ");
         builder.append(RoutineDatabase.Column.SCHEDULE);
         builder.append(" from ");
         builder.append("routines");
         builder.append(" where ");
         builder.append(RoutineDatabase.Column.EVENT);
         builder.append(" = '");
         builder.append(event);
         builder.append("' and ");
         builder.append(RoutineDatabase.Column.SCHEDULE);
         builder.append(" is not null  and (");
         builder.append(RoutineDatabase.Column.INTERRUPTED);
         builder.append(" <> 1 or ");
         builder.append(RoutineDatabase.Column.INTERRUPTED);
         builder.append(" is null ) and ");
         builder.append(RoutineDatabase.Column.SCHEDULE);
         builder.append(" <> '");
         builder.append(EventMonitor.Event.PERIODIC);
         builder.append("' and ");
         builder.append(RoutineDatabase.Column.SCHEDULE);
         builder.append(" <> '");
         builder.append(EventMonitor.Event.ONE_SHOT);
         builder.append("' group by 1 ;");
         Cursor cursor = sqLiteDatabase.rawQuery(builder.toString(), null);
         if (cursor.moveToFirst()) {
            do {
               eventWaits.add(new RoutineWait(cursor.getString(0)));
            } while (cursor.moveToNext());
         }

         cursor.close();
         StringBuilder timedBuilder = new StringBuilder();
         timedBuilder.append("select ");
         timedBuilder.append(RoutineDatabase.Column.NAME);
         timedBuilder.append(", ");
         timedBuilder.append(RoutineDatabase.Column.PDC_DELAY);
         timedBuilder.append(", ");
         timedBuilder.append(RoutineDatabase.Column.PDC_PERIOD);
         timedBuilder.append("  from ");
         timedBuilder.append("routines");
         timedBuilder.append(" where ");
         timedBuilder.append(RoutineDatabase.Column.EVENT);
         timedBuilder.append(" = '");
         timedBuilder.append(event);
         timedBuilder.append("' and (");
         timedBuilder.append(RoutineDatabase.Column.SCHEDULE);
         timedBuilder.append(" = '");
         timedBuilder.append(EventMonitor.Event.PERIODIC);
         timedBuilder.append("' OR ");
         timedBuilder.append(RoutineDatabase.Column.SCHEDULE);
         timedBuilder.append(" = '");
         timedBuilder.append(EventMonitor.Event.ONE_SHOT);
         timedBuilder.append("' )  and (");
         timedBuilder.append(RoutineDatabase.Column.INTERRUPTED);
         timedBuilder.append(" <> 1 or ");
         timedBuilder.append(RoutineDatabase.Column.INTERRUPTED);
         timedBuilder.append(" is null );");
         Cursor timedCursor = sqLiteDatabase.rawQuery(timedBuilder.toString(), null);
         database.readSchedules(eventWaits, timedCursor);
         // readSchedules consumes the cursor, and it is closed here afterwards.
         timedCursor.close();
         this.cachedRoutinesByEvent.put(event, eventWaits);
         waits = eventWaits;
      }

      // Cached waits are handed to the monitor again every time the event fires.
      for (RoutineWait wait : waits) {
         this.eventMonitor.schedule(wait);
      }
   }

   /**
    * Runs a timed routine in three steps. The optional database duplicate check (method 2) comes
    * first. Next, every event the routine depends on must be available. Finally, each of its
    * PERIODIC or ONE_SHOT instructions goes through run.
    */
   public void runTimeBasedMeasurement(EventMonitor.Event event, String routineName) {
      JSONObject settings = this.settingsManager.config.settings.json;
      int duplicateCheckMethod = 1;
      try {
         duplicateCheckMethod = settings.getInt("duplicate_check_method");
      } catch (Exception ignored) {
      }

      long duplicateThreshold = 3600000L;
      try {
         duplicateThreshold = settings.getLong("duplicate_threshold_ms");
      } catch (Exception ignored) {
      }

      // Method 2 compares against the LAST_RUN stored in the table. A missing period or LAST_RUN
      // reads as -1. A period of -1 gives a zero threshold, and a lastRun of -1 makes the
      // difference now + 1, so in either case the routine runs.
      if (duplicateCheckMethod == 2) {
         long currentTimeMillis = System.currentTimeMillis();
         RoutineDatabase database = this.routineDatabase;
         StringBuilder periodBuilder = new StringBuilder("select ");
         periodBuilder.append(RoutineDatabase.Column.PDC_PERIOD);
         periodBuilder.append(" FROM ");
         periodBuilder.append("routines");
         periodBuilder.append(" WHERE ");
         periodBuilder.append(RoutineDatabase.Column.NAME);
         periodBuilder.append(" = '");
         periodBuilder.append(escapeSql(routineName));
         periodBuilder.append("' AND ");
         periodBuilder.append(RoutineDatabase.Column.PDC_PERIOD.name());
         periodBuilder.append(" IS NOT NULL LIMIT 1");
         Cursor periodCursor = database.getDatabase().rawQuery(periodBuilder.toString(), null);
         long period = periodCursor.moveToFirst() ? periodCursor.getLong(0) : -1L;
         periodCursor.close();
         StringBuilder lastRunBuilder = new StringBuilder();
         lastRunBuilder.append("select ");
         lastRunBuilder.append(RoutineDatabase.Column.LAST_RUN);
         lastRunBuilder.append(" FROM ");
         lastRunBuilder.append("routines");
         lastRunBuilder.append(" WHERE ");
         lastRunBuilder.append(RoutineDatabase.Column.NAME);
         lastRunBuilder.append(" = '");
         lastRunBuilder.append(escapeSql(routineName));
         lastRunBuilder.append("' AND ");
         lastRunBuilder.append(RoutineDatabase.Column.LAST_RUN.name());
         lastRunBuilder.append(" IS NOT NULL");
         Cursor lastRunCursor = database.getDatabase().rawQuery(lastRunBuilder.toString(), null);
         long lastRun = lastRunCursor.moveToFirst() ? lastRunCursor.getLong(0) : -1L;
         lastRunCursor.close();
         // Example: with a period of 3600000 ms, a LAST_RUN 30 minutes ago and the default
         // threshold, 1800000 < 3600000, so this run is skipped.
         if (currentTimeMillis - lastRun < (period > 60000L ? duplicateThreshold : 0L)) {
            return;
         }
      }

      // The routine needs the events on its rows with IS_WAITING >= 0. The list is cached per
      // routine.
      List<EventMonitor.Event> eventsToWaitFor = this.waitingEventsByRoutine.get(routineName);
      if (eventsToWaitFor == null) {
         ArrayList<EventMonitor.Event> routineEvents = new ArrayList<>();
         SQLiteDatabase database = this.routineDatabase.getDatabase();
         StringBuilder builder = new StringBuilder("select ");
         builder.append(RoutineDatabase.Column.EVENT);
         builder.append(" from ");
         builder.append("routines");
         builder.append(" where ");
         builder.append(RoutineDatabase.Column.NAME);
         builder.append("='");
         builder.append(escapeSql(routineName));
         builder.append("' and ");
         builder.append(RoutineDatabase.Column.IS_WAITING);
         builder.append(">=0");
         Cursor cursor = database.rawQuery(builder.toString(), null);
         if (cursor.moveToFirst()) {
            do {
               routineEvents.add(EventMonitor.Event.valueOf(cursor.getString(0)));
            } while (cursor.moveToNext());
         }

         cursor.close();
         this.waitingEventsByRoutine.put(routineName, routineEvents);
         eventsToWaitFor = routineEvents;
      }

      // The first unavailable event marks the routine as waiting, starts monitoring that event and
      // ends this run. runMeasurementsForEvent clears the flag when the event fires.
      for (EventMonitor.Event neededEvent : eventsToWaitFor) {
         if (!this.eventMonitor.isAvailable(neededEvent)) {
            this.routineDatabase.setRoutineWaitingState(routineName, neededEvent, true);
            neededEvent.startMonitoring();
            return;
         }
      }

      List<Instruction> instructions = this.measurementsByRoutine.get(routineName);
      // video routines are always reloaded so that the current test configuration is used
      if (instructions == null || instructions.isEmpty() || routineName.equals("video") || routineName.equals("video_wifi")) {
         RoutineDatabase database = this.routineDatabase;
         ArrayList<Instruction> routineInstructions = new ArrayList<>();
         SQLiteDatabase sqLiteDatabase = database.getDatabase();
         StringBuilder builder = new StringBuilder("select ");
         builder.append(RoutineDatabase.Column.NAME);
         builder.append(", ");
         builder.append(RoutineDatabase.Column.MEASUREMENT);
         builder.append(", ");
         builder.append(RoutineDatabase.Column.SAVE);
         builder.append(" from ");
         builder.append("routines");
         builder.append(" where (");
         builder.append(RoutineDatabase.Column.EVENT);
         builder.append(" = '");
         builder.append(EventMonitor.Event.PERIODIC);
         builder.append("' or ");
         builder.append(RoutineDatabase.Column.EVENT);
         builder.append(" = '");
         builder.append(EventMonitor.Event.ONE_SHOT);
         builder.append("') and ");
         builder.append(RoutineDatabase.Column.NAME);
         builder.append(" = '");
         builder.append(escapeSql(routineName));
         builder.append("'  and ");
         builder.append(RoutineDatabase.Column.MEASUREMENT);
         builder.append(" is not null  and (");
         builder.append(RoutineDatabase.Column.INTERRUPTED);
         builder.append(" <> 1 or ");
         builder.append(RoutineDatabase.Column.INTERRUPTED);
         builder.append(" is null );");
         Cursor cursor = sqLiteDatabase.rawQuery(builder.toString(), null);
         if (cursor.moveToFirst()) {
            do {
               MeasurementType type = database.parseMeasurement(cursor.getString(1));
               boolean save = cursor.getInt(2) == 1;
               // Video test types are replaced by a TypedInstruction built from the selected
               // TestConfig. Its typeName is matched against the values of AppBootstrap.typeMap,
               // and configuredType stays null when no entry matches.
               if (RoutineDatabase.exoplayerVideoTests.contains(type)) {
                  AppBootstrap bootstrap = AppBootstrap.Holder.INSTANCE;
                  TestConfig testConfig = bootstrap.getTestConfig(bootstrap.getSelectedConfigKey());
                  String typeName = testConfig.typeName;
                  MeasurementType configuredType = null;
                  for (Map.Entry<MeasurementType, String> entry : AppBootstrap.typeMap.entrySet()) {
                     if (entry.getValue().equals(typeName)) {
                        configuredType = entry.getKey().getType();
                        break;
                     }
                  }

                  Instruction typedInstruction = new TypedInstruction(configuredType, save, testConfig);
                  typedInstruction.routineName = routineName;
                  routineInstructions.add(typedInstruction);
               } else if (type != null) {
                  routineInstructions.add(new Instruction(cursor.getString(0), type, save));
               }
            } while (cursor.moveToNext());
         }

         cursor.close();
         this.measurementsByRoutine.put(routineName, routineInstructions);
         instructions = routineInstructions;
      }

      // Every instruction goes through run under the same routine name. With method 1 and a period
      // over a minute, the first instruction records the time and the rest fall within the
      // threshold.
      for (Instruction instruction : instructions) {
         this.run(instruction, duplicateCheckMethod, duplicateThreshold);
      }
   }

   /**
    * Builds a having clause for getListenerMeasurements. INTERRUPTED selects routines whose
    * smallest INTERRUPTED value is 1. NOT_INTERRUPTED selects routines whose largest value is 0 or
    * that have no value at all. Example: rows 1 and null match INTERRUPTED, while rows 0 and 1
    * match neither, so their monitors are left alone.
    */
   public void startStopContinuousMonitors(RoutineDatabase database, RoutineDatabase.InterruptState status) {
      String havingClause;
      if (status == RoutineDatabase.InterruptState.INTERRUPTED) {
         StringBuilder interruptedBuilder = new StringBuilder(" having (min(");
         interruptedBuilder.append(RoutineDatabase.Column.INTERRUPTED);
         interruptedBuilder.append(")=1 and min(");
         interruptedBuilder.append(RoutineDatabase.Column.INTERRUPTED);
         interruptedBuilder.append(") is not null) ");
         havingClause = interruptedBuilder.toString();
      } else {
         StringBuilder activeBuilder = new StringBuilder(" having (max(");
         activeBuilder.append(RoutineDatabase.Column.INTERRUPTED);
         activeBuilder.append(")=0 or max(");
         activeBuilder.append(RoutineDatabase.Column.INTERRUPTED);
         activeBuilder.append(") is  null) ");
         havingClause = activeBuilder.toString();
      }

      for (Instruction instruction : database.getListenerMeasurements(havingClause)) {
         for (ContinuousMonitor monitor : instruction.measurement.getRequiredListeners()) {
            if (status == RoutineDatabase.InterruptState.NOT_INTERRUPTED) {
               monitor.start();
               continue;
            }

            // Any other InterruptState value throws at the first monitor. If there are no
            // monitors, nothing is checked.
            if (status != RoutineDatabase.InterruptState.INTERRUPTED) {
               throw new IllegalStateException("Status must be NOT_INTERRUPTED or INTERRUPTED for starting/stopping ContinuousMonitors");
            }

            monitor.stop();
         }
      }
   }

   /**
    * String.valueOf turns null into the text null, so a null name becomes the literal 'null' in a
    * query rather than an exception. Each single quote is doubled for a SQL string literal.
    */
   private static String escapeSql(String value) {
      return String.valueOf(value).replace("'", "''");
   }

   /**
    * Holder idiom: the JVM creates the instance once, thread-safely, when this nested class is
    * first loaded.
    */
   public static class InstanceHolder {
      public static final RoutineScheduler INSTANCE = new RoutineScheduler();
   }
}
