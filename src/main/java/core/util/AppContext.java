package core.util;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import java.util.List;

/**
 * Holds the application context; set first in Application.onCreate.
 */
public class AppContext {
    /**
     * Null until Application.onCreate assigns it, so code that reads it earlier gets null.
     */
    public static Context context;

    public static List<JobInfo> getPendingJobs(JobScheduler js) {
        return js.getAllPendingJobs();
    }
}
