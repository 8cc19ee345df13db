/*
 * Schedules named routines as single RTC wakeup alarms and forwards each firing to EventMonitor as
 * a ONE_SHOT event carrying the routine name. schedule skips any name AlarmStore already holds;
 * otherwise it sets the alarm and stores the name. cancel takes down a matching pending alarm.
 */
package com.raltatia.datacollection.schedules.timebased;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.schedule.EventMonitor;
import app.schedule.EventMonitor.Event;
import app.schedule.alarm.AlarmStore;
import core.util.AppContext;

/** Alarm receiver of the one-shot routines; each runs once per boot. */
public class OneShotReceiver extends BroadcastReceiver {
    private static final OneShotReceiver INSTANCE = new OneShotReceiver();

    public static OneShotReceiver getInstance() {
        return INSTANCE;
    }

    public void schedule(String name, long delayMs) {
        AlarmStore store = AlarmStore.getInstance();
        // While the name stays in AlarmStore, later calls do nothing.
        if (store.has(name)) {
            return;
        }
        Context ctx = AppContext.context;
        long now = System.currentTimeMillis();
        Intent intent = new Intent(ctx, OneShotReceiver.class).putExtra("routine", name);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, now + delayMs, pi);
        // Saved after the alarm is set, so the stored time is the scheduling time, not the firing
        // time.
        store.save(name, now);
    }

    public void cancel(Intent intent) {
        Context ctx = AppContext.context;
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pi != null) {
            ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
            pi.cancel();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        EventMonitor.deliver(Event.ONE_SHOT, intent.getStringExtra("routine"));
    }
}
