/*
 * Tracks the call state for the process and stamps the wall-clock times at which the last call
 * started and ended. start registers a TelephonyCallback from API 31, or below that a
 * PhoneStateListener built on the main looper, and both feed onCallState.
 * CallParametersResult.collect reads the volatile fields that onCallState updates. stop undoes the
 * registration, and the started flag turns repeated start or stop calls into no-ops.
 */
package app.telephony.measurement.listeners;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import app.measurement.monitor.ContinuousMonitor;
import core.util.AppContext;

/** Follows the call state; keeps the times the last call started and ended. */
public class CallStateListener implements ContinuousMonitor {
	/**
	 * The nested class is only initialised on first access, so the single instance is created
	 * lazily without locking.
	 */
	public static final class Holder { public static final CallStateListener INSTANCE = new CallStateListener(); }

	public volatile int callState;
	public volatile long lastCallStart, lastCallEnd;
	private boolean started;
	private Object callback;
	private final Handler main = new Handler(Looper.getMainLooper());

	private static TelephonyManager manager() {
		return (TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Only transitions across idle move the timestamps: idle to ringing or off-hook sets
	 * lastCallStart, any busy state back to idle sets lastCallEnd, and ringing to off-hook changes
	 * neither. The field starts at 0, which is CALL_STATE_IDLE, so the first non-idle report
	 * counts as a start.
	 */
	void onCallState(int state) {
		long now = System.currentTimeMillis();
		if (state != TelephonyManager.CALL_STATE_IDLE && callState == TelephonyManager.CALL_STATE_IDLE) lastCallStart = now;
		if (state == TelephonyManager.CALL_STATE_IDLE && callState != TelephonyManager.CALL_STATE_IDLE) lastCallEnd = now;
		callState = state;
	}

	@Override
	public synchronized void start() {
		if (started) return;
		started = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			try {
				CallStateCallback cb = new CallStateCallback();
				manager().registerTelephonyCallback(Runnable::run, cb);
				callback = cb;
			} catch (SecurityException e) {
				// Registration fails without the permission, and clearing started lets a later
				// start try again.
				started = false;
			}
		} else {
			// PhoneStateListener binds to the creating thread's looper below API 29
			main.post(() -> {
				PhoneStateListener l = new PhoneStateListener() {
					@Override
					public void onCallStateChanged(int state, String number) {
						onCallState(state);
					}
				};
				callback = l;
				manager().listen(l, PhoneStateListener.LISTEN_CALL_STATE);
			});
		}
	}

	@Override
	public synchronized void stop() {
		if (!started) return;
		started = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			manager().unregisterTelephonyCallback((TelephonyCallback) callback);
		} else {
			main.post(() -> manager().listen((PhoneStateListener) callback, PhoneStateListener.LISTEN_NONE));
		}
	}

	private class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
		@Override
		public void onCallStateChanged(int state) {
			onCallState(state);
		}
	}
}
