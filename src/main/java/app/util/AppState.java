/*
 * Reads the app's background restriction and its first install time.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import core.util.AppContext;

public class AppState {

    public static boolean isRestricted() {
        // Before Android P this is always false, and && keeps the call from running there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && ((ActivityManager) AppContext.context.getSystemService(Context.ACTIVITY_SERVICE)).isBackgroundRestricted();
    }

    public static long getInstallTime(Context ctx) {
        try {
            // Epoch milliseconds, or 0 when the package is not found.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0L;
        }
    }
}
