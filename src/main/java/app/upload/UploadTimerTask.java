/*
 * One-shot timer task that uploads every result table and records the STANDARD send time only on
 * success. It always records the check time, then cancels its own timer.
 */
package app.upload;

import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class UploadTimerTask extends TimerTask {
    private final UploadScheduler scheduler;
    private final Timer timer;

    public UploadTimerTask(UploadScheduler scheduler, Timer timer) {
        this.scheduler = scheduler;
        this.timer = timer;
    }

    @Override
    public void run() {
        boolean sent = scheduler.uploadStoredResults(Collections.emptyList());
        long now = System.currentTimeMillis();
        if (sent) {
            RemoteSettings.getInstance().setLastSend(Report.Kind.STANDARD, now);
        }
        UploadScheduler.lastCheckTime = now;
        RemoteSettings.getInstance().setLastCheck(Report.Kind.STANDARD, now);
        // Cancelling from inside the task lets this run finish and stops any later run.
        timer.cancel();
    }
}
