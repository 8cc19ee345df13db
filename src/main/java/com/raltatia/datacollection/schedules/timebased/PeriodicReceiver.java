/*
 * Runs named routines repeatedly and forwards each run to EventMonitor as a PERIODIC event
 * carrying the name. schedule takes the first run from the time AlarmStore holds for the name. It
 * then uses an in-process Timer for periods under a minute and an inexact repeating wakeup alarm
 * otherwise, and both paths store the run time before delivering. cancel removes the alarm, the
 * timer and the stored row, so the next schedule starts afresh.
 */
package com.raltatia.datacollection.schedules.timebased;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import app.schedule.EventMonitor;
import app.schedule.EventMonitor.Event;
import app.schedule.alarm.AlarmStore;
import core.util.AppContext;

/** Alarm receiver of the periodic routines; periods under a minute use in-process timers. */
public class PeriodicReceiver extends BroadcastReceiver {
    /**
     * Live timers keyed by routine name, for sub-minute periods only. schedule and cancel share
     * the map across threads.
     */
    public static final Map<String, Timer> timers = new ConcurrentHashMap<>();

    public static PeriodicReceiver getInstance() {
        return InstanceHolder.instance;
    }

    private static PendingIntent alarmIntent(String name, int flags) {
        Context ctx = AppContext.context;
        // The name goes into the data URI, which intent matching compares, so each routine gets
        // its own PendingIntent. onReceive reads the name back as the authority.
        Intent intent = new Intent(ctx, PeriodicReceiver.class).setData(Uri.parse("routine://" + name));
        return PendingIntent.getBroadcast(ctx, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    private static AlarmManager alarmManager() {
        return (AlarmManager) AppContext.context.getSystemService(Context.ALARM_SERVICE);
    }

    /** (Re)arms the routine; a stored alarm keeps its rhythm from its last creation time. */
    public void schedule(final String name, long delayMs, long periodMs) {
        AlarmStore store = AlarmStore.getInstance();
        long now = System.currentTimeMillis();
        long first = now + delayMs;
        Cursor c = AlarmStore.database.rawQuery("select LAST_CREATE_TIME from alarms where NAME = ?", new String[]{name});
        if (c.moveToFirst()) {
            // With a 15 min period and a time stored 5 min ago, the first run comes in 10 min. A
            // time stored more than a period ago runs now.
            first = Math.max(now, c.getLong(0) + periodMs);
        } else {
            // Stores first minus one period, so a repeat call before the first run computes the
            // same first time.
            store.save(name, first - periodMs);
        }
        c.close();
        if (periodMs < 60000L) {
            Timer timer = new Timer();
            // Keeps one timer per name: a newer schedule replaces and cancels the older one.
            Timer old = timers.put(name, timer);
            if (old != null) {
                old.cancel();
            }
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    AlarmStore.getInstance().save(name, System.currentTimeMillis());
                    EventMonitor.deliver(Event.PERIODIC, name);
                }
            }, first - now, periodMs);
        } else {
            // FLAG_UPDATE_CURRENT reuses the routine's PendingIntent, so re-arming replaces its
            // earlier alarm.
            alarmManager().setInexactRepeating(AlarmManager.RTC_WAKEUP, first, periodMs,
                    alarmIntent(name, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    public void cancel(String name) {
        PendingIntent pi = alarmIntent(name, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            alarmManager().cancel(pi);
            pi.cancel();
        }
        Timer timer = timers.remove(name);
        if (timer != null) {
            timer.cancel();
        }
        AlarmStore.getInstance().delete(name);
    }

    public void cancelAlarms(AlarmStore store, List<String> names) {
        for (String name : names) {
            cancel(name);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String name = intent.getData().getAuthority();
        AlarmStore.getInstance().save(name, System.currentTimeMillis());
        EventMonitor.deliver(Event.PERIODIC, name);
    }

    public static final class InstanceHolder {
        public static final PeriodicReceiver instance = new PeriodicReceiver();
    }
}
