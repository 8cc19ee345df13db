/*
 * Asks the collector's ip endpoint for the public address and joins every non-loopback local
 * address of all network interfaces into one comma-separated string. When the event monitor
 * reports a Wi-Fi connection, the public address is also recorded with the current time as the
 * recent Wi-Fi IP. Any unsuccessful status or exception leaves the result null.
 */
package sdk.collector.core.measurement.task;

import android.net.ConnectivityManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.measurement.Instruction;
import app.schedule.EventMonitor;
import app.schedule.EventMonitor.Event;
import app.telephony.api.data.result.Result;
import app.telephony.measurement.Measurement;
import app.telephony.measurement.MeasurementType;
import app.telephony.sensors.IpAddressInfo;
import app.telephony.util.PrefsProvider;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import sdk.collector.core.endpoint.UrlProvider;

/** Routine task: the public IP as the server sees it and the local addresses. */
public class PublicIpTask extends Measurement {
    private transient IpAddressInfo result;

    @Override
    public MeasurementType getType() {
        return MeasurementType.PUBLIC_IP;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }

    @Override
    public void perform(Instruction instruction) {
        // Cleared first, so a failed run never hands out the previous run's addresses.
        result = null;
        String url = UrlProvider.create(PrefsProvider.Holder.INSTANCE).publicIpUrl();
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                return;
            }
            IpAddressInfo info = new IpAddressInfo();
            // trim drops surrounding whitespace, such as a trailing newline in the body.
            info.publicIp = response.body().string().trim();
            List<String> local = new ArrayList<>();
            // Only loopback is filtered, so IPv4 and IPv6 addresses, link-local ones among them,
            // are all kept.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress()) {
                        local.add(address.getHostAddress());
                    }
                }
            }
            info.localIps = android.text.TextUtils.join(",", local);
            if (new EventMonitor().isAvailable(Event.WIFI_CONNECTED)) {
                PrefsProvider.Holder.INSTANCE.putRecentIp(ConnectivityManager.TYPE_WIFI, info.publicIp, System.currentTimeMillis());
            }
            result = info;
        } catch (Exception ignored) {
        }
    }

    @Override
    public Result retrieveResult() {
        onResultRequested();
        return result;
    }
}
