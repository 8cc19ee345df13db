/*
 * Returns the cells the modem reports as a list, which is empty when location permission is
 * lacking or nothing arrives. From API 29 it requests a fresh scan, and the callback runs on the
 * supplied executor and hands the list back through an AtomicReference and a latch. Below API 29
 * it copies the list the telephony manager already holds.
 */
package app.telephony.sensors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.sdk.core.settings.SettingsFlags;
import app.sdk.data.common.api.SdkCore;
import app.sdk.data.common.api.field.CellFieldMapper;
import sdk.collector.core.config.AppConfig;

/** Reads the cells the modem sees: a fresh scan from API 29 (at most 2 s), the cached list below. */
public class CellInfoCollector {
	private final SettingsFlags flags;
	private final ExecutorService executor;

	public CellInfoCollector(Context ctx, SdkCore sdk, SettingsFlags flags, ExecutorService executor, CellFieldMapper mapper, AppConfig config) {
		this.flags = flags;
		this.executor = executor;
	}

	@SuppressLint({"MissingPermission", "NewApi"})
	public List<CellInfo> getCellInfo(TelephonyManager tm) {
		ArrayList<CellInfo> cells = new ArrayList<>();
		try {
			if (!flags.hasLocationPermission()) return cells;
			List<CellInfo> found;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				AtomicReference<List<CellInfo>> update = new AtomicReference<>();
				CountDownLatch done = new CountDownLatch(1);
				tm.requestCellInfoUpdate(executor, new TelephonyManager.CellInfoCallback() {
					@Override
					public void onCellInfo(List<CellInfo> list) {
						update.set(list);
						done.countDown();
					}
				});
				// If the 2 s wait runs out, update is still null and an empty list is returned; a
				// late callback only sets the discarded reference.
				done.await(2, TimeUnit.SECONDS);
				found = update.get();
			} else {
				found = tm.getAllCellInfo();
			}
			if (found != null) cells.addAll(found);
		} catch (SecurityException | InterruptedException ignored) {
		} finally {
			// The executor is shut down after every call, including early returns and caught
			// exceptions.
			executor.shutdown();
		}
		return cells;
	}
}
