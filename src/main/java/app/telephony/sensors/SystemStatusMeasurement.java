/*
 * Captures a snapshot of power state and of this app's standing into a new SystemStatusResult on
 * each perform. Each field is read only when its service is available and the API level supports
 * the call, and is left null otherwise, so consumers must treat null as unknown. retrieveResult
 * returns whatever snapshot the last perform with a context stored.
 */
package app.telephony.sensors;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import java.util.List;
import java.util.Objects;

import app.telephony.api.SdkVersion;
import app.telephony.api.data.result.Result;
import app.measurement.Instruction;
import app.telephony.measurement.Measurement;
import app.telephony.measurement.MeasurementType;
import app.telephony.measurement.traits.Reflectable;
import core.util.AppContext;

public class SystemStatusMeasurement extends Measurement implements Reflectable
{
    public SystemStatusResult result;

    @Override public MeasurementType getType() { return MeasurementType.SYSTEM_STATUS; }

    @Override public int getTimeRequired() { return 0; }

    // creates the result
    @SuppressLint("NewApi")
    @Override public void perform(final Instruction instruction)
    {
        Context context = AppContext.context;
        // Without a context nothing is read and any earlier result stays in place.
        if(context == null) return;

        result = new SystemStatusResult();

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Objects.requireNonNull(SdkVersion.getInstance());
        // Usage stats are fetched only on API 22 and later, and a null manager leaves both standby
        // fields null.
        UsageStatsManager ums = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ? (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE) : null;
        String packageName = context.getPackageName();

        // API levels per field: idle needs 23, power save 21, app inactive 23 and the standby
        // bucket 28.
        result.deviceIdle = pm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? pm.isDeviceIdleMode() : null;
        result.powerSaveMode = pm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? pm.isPowerSaveMode() : null;
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        // A null activity manager or process list leaves the flag null rather than false.
        result.foregroundAppProcess = processes != null ? foregroundAppProcess(processes, packageName) : null;
        result.appInactive = ums != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? ums.isAppInactive(packageName) : null;
        result.appStandbyBucket = ums != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? ums.getAppStandbyBucket() : null;
    }

    /**
     * Null until the first perform that had a context.
     */
    @Override public Result retrieveResult() { onResultRequested(); return result; }

    /**
     * Returns true at the first process that is in the foreground and named exactly like the
     * package; an empty list gives false.
     */
    private static boolean foregroundAppProcess(List<ActivityManager.RunningAppProcessInfo> processes, String packageName)
    {
        boolean foregroundAppProcess = false;

        for (ActivityManager.RunningAppProcessInfo runningAppProcess : processes) {
            if (runningAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && runningAppProcess.processName.equals(packageName)) {
                foregroundAppProcess = true;
                break;
            }
        }

        return foregroundAppProcess;
    }
}
