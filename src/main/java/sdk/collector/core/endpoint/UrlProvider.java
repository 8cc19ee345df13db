/*
 * Builds every collector endpoint by appending a fixed path to one base URL, taken from the
 * server_url preference or else the packaged default. The constructor adds a missing trailing
 * slash, so bases ending in "api" and in "api/" both give "api/config". A provider reads the
 * preference only when created, so a changed setting needs a new provider.
 */
package sdk.collector.core.endpoint;

import android.net.Uri;

import app.telephony.util.PrefsProvider;
import core.util.AppContext;
import meteor.test.and.grade.internet.connection.speed.R;
import sdk.measurement.core.domain.video.VideoConfigItem;

/** Collector endpoints, all derived from the `server_url` setting. */
public class UrlProvider {
    private final String base;

    private UrlProvider(String base) {
        this.base = base.endsWith("/") ? base : base + "/";
    }

    public static UrlProvider create(PrefsProvider prefs) {
        String def = AppContext.context.getString(R.string.default_server_url);
        return new UrlProvider(prefs.getPreferences().getString("server_url", def));
    }

    public String configUrl() {
        return base + "config";
    }

    public String uploadUrl() {
        return base + "upload";
    }

    public String reportUrl() {
        return base + "report";
    }

    public String speedUrl() {
        return base + "speed/";
    }

    public String publicIpUrl() {
        return base + "ip";
    }

    public String host() {
        return Uri.parse(base).getHost();
    }

    public String getUrl(VideoConfigItem item) {
        // The current time as a query value makes each request URL differ from the previous one.
        return base + "video/" + item.getName() + "?ts=" + System.currentTimeMillis();
    }
}
