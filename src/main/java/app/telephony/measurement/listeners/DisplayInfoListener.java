/*
 * Keeps TelephonyDisplayInfoResult.instance filled with the display network type and override type
 * that the telephony service reports. start registers a TelephonyCallback on API 31 and up, or a
 * PhoneStateListener on API 30, and both call onDisplayInfo. callback also serves as the started
 * flag, because it is non-null only while registered. stop unregisters through the matching route
 * and clears it.
 */
package app.telephony.measurement.listeners;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import app.measurement.monitor.ContinuousMonitor;
import app.telephony.sensors.TelephonyDisplayInfoResult;
import core.util.AppContext;

/** From API 30, feeds display network type and override type into the shared result. */
public class DisplayInfoListener implements ContinuousMonitor {
	public static final class Holder { public static final DisplayInfoListener INSTANCE = new DisplayInfoListener(); }

	private Object callback;

	private static TelephonyManager manager() {
		return (TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Creates the shared result on the first report, then overwrites both fields on each later
	 * one.
	 */
	static void onDisplayInfo(TelephonyDisplayInfo info) {
		if (TelephonyDisplayInfoResult.instance == null) TelephonyDisplayInfoResult.instance = new TelephonyDisplayInfoResult();
		TelephonyDisplayInfoResult.instance.networkType = info.getNetworkType();
		TelephonyDisplayInfoResult.instance.overrideNetworkType = info.getOverrideNetworkType();
	}

	@Override
	public synchronized void start() {
		// Below API 30 this does nothing, and a second start while registered is ignored.
		if (callback != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				DisplayInfoCallback cb = new DisplayInfoCallback();
				manager().registerTelephonyCallback(Runnable::run, cb);
				callback = cb;
			} else {
				PhoneStateListener l = new PhoneStateListener(Runnable::run) {
					@Override
					public void onDisplayInfoChanged(TelephonyDisplayInfo info) {
						onDisplayInfo(info);
					}
				};
				manager().listen(l, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
				// callback is assigned only after listen returns, so a SecurityException leaves
				// the listener unstarted and a later start can retry.
				callback = l;
			}
		} catch (SecurityException e) { // without READ_PHONE_STATE it stays stopped
		}
	}

	@Override
	public synchronized void stop() {
		if (callback == null) return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			manager().unregisterTelephonyCallback((TelephonyCallback) callback);
		} else {
			manager().listen((PhoneStateListener) callback, PhoneStateListener.LISTEN_NONE);
		}
		// Clearing callback allows start to register again.
		callback = null;
	}

	private static class DisplayInfoCallback extends TelephonyCallback implements TelephonyCallback.DisplayInfoListener {
		@Override
		public void onDisplayInfoChanged(TelephonyDisplayInfo info) {
			onDisplayInfo(info);
		}
	}
}
