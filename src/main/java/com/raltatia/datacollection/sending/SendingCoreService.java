/*
 * Job path for sending the rows of table "cell" once. scheduleFirstSending queues a job that waits
 * for the delay and for any network. onStartJob runs sendFirstReading on a new thread, which
 * uploads the table and sets is_first_core_reading_sent only on success.
 */
package com.raltatia.datacollection.sending;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.database.DatabaseUtils;

import java.util.Collections;

import app.sdk.measurement.DatabaseManager;
import app.upload.UploadScheduler;

/** Job that sends the first core reading (table "cell") once. */
public class SendingCoreService extends JobService {

    public static void scheduleFirstSending(Context ctx, long delayMs) {
        // The job id 4711 is fixed, so scheduling again replaces a pending job of this service.
        JobInfo job = new JobInfo.Builder(4711, new ComponentName(ctx, SendingCoreService.class))
                .setMinimumLatency(delayMs)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        ((JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
    }

    static void sendFirstReading(Context ctx) {
        DatabaseManager.getInstance();
        // An empty table skips the upload and leaves the flag unset. On success,
        // uploadStoredResults has already deleted the sent rows.
        if (DatabaseUtils.queryNumEntries(DatabaseManager.database, "cell") > 0
                && UploadScheduler.Holder.INSTANCE.uploadStoredResults(Collections.singletonList("cell"))) {
            ctx.getSharedPreferences("oscontribution", Context.MODE_PRIVATE).edit().putBoolean("is_first_core_reading_sent", true).apply();
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendFirstReading(SendingCoreService.this);
                jobFinished(params, false);
            }
        }).start();
        // Returns true because work continues on the thread, which ends the job with
        // jobFinished(params, false) and asks for no reschedule.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
