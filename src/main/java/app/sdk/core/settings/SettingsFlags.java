/*
 * Checks permissions against AppContext.context each time a method is called, so a grant or revoke
 * shows up on the next call.
 */
package app.sdk.core.settings;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import core.util.AppContext;

/**
 * Which permissions the app holds now.
 */
public class SettingsFlags {
    /**
     * The initialization-on-demand holder idiom creates INSTANCE only when Holder is first used.
     */
    public static final class Holder {
        public static final SettingsFlags INSTANCE = new SettingsFlags();
    }

    private static boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(AppContext.context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasLocationPermission() {
        // Either fine or coarse location is enough for this to be true.
        return granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public boolean hasPhoneStatePermission() {
        return granted(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Subscription access is allowed exactly when READ_PHONE_STATE is granted.
     */
    public boolean isSubscriptionAccessAllowed() {
        return hasPhoneStatePermission();
    }
}
