/*
 * Alarm path for sending the first core reading. scheduleFirstSending sets one wakeup alarm, and
 * onReceive runs SendingCoreService.sendFirstReading on a new thread.
 */
package com.raltatia.datacollection.sending;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Alarm form of SendingCoreService. */
public class SendingCoreReceiver extends BroadcastReceiver {

    public static void scheduleFirstSending(Context ctx, long delayMs) {
        // With request code 0 and FLAG_UPDATE_CURRENT, a repeat call moves the same alarm instead
        // of adding one.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, SendingCoreReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE))
                .set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pi);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // goAsync keeps the broadcast alive after onReceive returns, until finish runs once the
        // send is done.
        final PendingResult result = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendingCoreService.sendFirstReading(context.getApplicationContext());
                result.finish();
            }
        }).start();
    }
}
