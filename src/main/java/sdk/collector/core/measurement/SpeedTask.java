/*
 * Runs a three-step speed test against the speed endpoint base. First a timed ping gives the
 * latency, then a download of a configured byte count is counted as it arrives, and then an upload
 * of that many zero bytes is timed. The result is published only when all three steps succeed. An
 * unsuccessful status returns early and an exception is swallowed, so the result stays null in
 * both cases.
 */
package sdk.collector.core.measurement;

import java.io.InputStream;

import app.config.AppBootstrap;
import app.measurement.Instruction;
import app.telephony.api.data.result.Result;
import app.telephony.measurement.Measurement;
import app.telephony.measurement.MeasurementType;
import app.telephony.util.PrefsProvider;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import sdk.collector.core.endpoint.UrlProvider;

/** Routine task: latency, download and upload against the speed endpoints. */
public class SpeedTask extends Measurement {
    private transient SpeedResult result;

    @Override
    public MeasurementType getType() {
        return MeasurementType.SPEED;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }

    @Override
    public void perform(Instruction instruction) {
        // Cleared first, so a failed run never hands out the previous run's figures.
        result = null;
        String base = UrlProvider.create(PrefsProvider.Holder.INSTANCE).speedUrl();
        // Read from the bootstrap settings, defaulting to 1000000 bytes; the same count is used
        // for both directions.
        int bytes = AppBootstrap.getInstance().config.settings.json.optInt("speed_test_bytes", 1000000);
        OkHttpClient http = new OkHttpClient();
        try {
            SpeedResult r = new SpeedResult();
            long start = System.currentTimeMillis();
            try (Response response = http.newCall(new Request.Builder().url(base + "ping").build()).execute()) {
                if (!response.isSuccessful()) {
                    return;
                }
            }
            // Covers the whole ping call, including connection setup, until the response headers
            // arrive.
            r.latencyMs = System.currentTimeMillis() - start;

            start = System.currentTimeMillis();
            long received = 0;
            try (Response response = http.newCall(new Request.Builder().url(base + "download?bytes=" + bytes).build()).execute()) {
                if (!response.isSuccessful()) {
                    return;
                }
                InputStream in = response.body().byteStream();
                byte[] buffer = new byte[8192];
                // Only the count matters; each chunk is read into the buffer and discarded, and
                // the download rate uses the bytes actually received rather than the requested
                // count.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    received += n;
                }
            }
            r.downloadKbps = kbps(received, start);

            start = System.currentTimeMillis();
            try (Response response = http.newCall(new Request.Builder().url(base + "upload")
                    .post(RequestBody.create(null, new byte[bytes])).build()).execute()) {
                if (!response.isSuccessful()) {
                    return;
                }
            }
            r.uploadKbps = kbps(bytes, start);
            result = r;
        } catch (Exception ignored) {
        }
    }

    private static double kbps(long bytes, long start) {
        // Bytes times 8 gives bits, and bits per millisecond equals kbit/s: 1000000 bytes in 2000
        // ms gives 4000. The divisor is at least 1, so a transfer finishing within the same
        // millisecond cannot divide by zero.
        return bytes * 8.0 / Math.max(1L, System.currentTimeMillis() - start);
    }

    @Override
    public Result retrieveResult() {
        onResultRequested();
        return result;
    }
}
