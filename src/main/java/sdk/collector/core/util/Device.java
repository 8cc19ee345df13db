/*
 * Reports whether the device runs API level 21 or newer.
 */
package sdk.collector.core.util;

import android.os.Build;

public class Device {

    public static boolean supportsSendingService() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
