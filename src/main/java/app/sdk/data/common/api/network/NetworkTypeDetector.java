/*
 * Returns the current network type. It uses getDataNetworkType from API 24 (N) on and
 * getNetworkType below, and gives NETWORK_TYPE_UNKNOWN when either call throws a
 * SecurityException.
 */
package app.sdk.data.common.api.network;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.TelephonyManager;

public class NetworkTypeDetector {
	@SuppressLint("MissingPermission")
	public int getNetworkType(TelephonyManager tm) {
		try {
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? tm.getDataNetworkType() : tm.getNetworkType();
		} catch (SecurityException e) {
			return TelephonyManager.NETWORK_TYPE_UNKNOWN;
		}
	}
}
