/*
 * Decides, at each getExtraInfo call, whether total device traffic since the previous call reached
 * a configured rate. The samples persist between calls, and getExtraInfo is synchronized because
 * it updates them.
 */
package app.telephony.sensors;

import android.content.ContentValues;
import android.net.TrafficStats;
import android.os.SystemClock;

import app.config.AppBootstrap;
import app.schedule.EventMonitor.Event;
import app.telephony.api.data.result.Result;

/** No columns; raises whether the device moved at least intensive_data_bytes_per_s since the last check. */
public class IntensiveDataState implements Result {
	private long bytes = -1;
	private long time;

	@Override
	public synchronized Event getExtraInfo() {
		// The first call has no earlier sample, so it takes one and sleeps a second to build a
		// baseline.
		if (bytes < 0) {
			sample();
			SystemClock.sleep(1000);
		}
		long lastBytes = bytes, lastTime = time;
		sample();
		// Bytes per second: 250000 bytes over 2000 ms gives 125000, at or above the default
		// 100000, so ON. The max keeps equal timestamps from dividing by zero.
		long rate = (bytes - lastBytes) * 1000 / Math.max(1, time - lastTime);
		long threshold = AppBootstrap.getInstance().config.settings.json.optLong("intensive_data_bytes_per_s", 100000);
		return rate >= threshold ? Event.INTENSIVE_DATA_TRANSFER_ON : Event.INTENSIVE_DATA_TRANSFER_OFF;
	}

	private void sample() {
		bytes = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
		time = SystemClock.elapsedRealtime();
	}

	@Override
	public ContentValues toContentValues(ContentValues values) {
		return values;
	}
}
