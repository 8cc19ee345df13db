/*
 * Wraps the remote settings JSON and reads single options from it, each with a fixed default when
 * the key is absent.
 */
package sdk.collector.core.config;

import org.json.JSONObject;

import java.util.List;

import app.telephony.api.config.RemoteConfig;
import app.telephony.config.ConfigValues;

/** The remote configuration's settings. */
public class AppConfig implements RemoteConfig {
    public final ConfigValues settings;

    public AppConfig(JSONObject settingsJson) {
        settings = new ConfigValues(settingsJson);
    }

    /**
     * Static helper: true when the list holds an equal string.
     */
    public static boolean isListed(String routineName, List<String> list) {
        return list.contains(routineName);
    }

    public boolean isPublicIpAllowed() {
        return settings.getBoolean("public_ip_allowed", false);
    }

    public long getLocationMaxAge() {
        // Falls back to 600000 ms, ten minutes, when the key is missing or not a number.
        return settings.json.optLong("location_max_age_ms", 600000);
    }

    public float getLocationMaxAccuracy() {
        // Falls back to 100 metres; the double is narrowed to float.
        return (float) settings.json.optDouble("location_max_accuracy_m", 100);
    }

    public boolean getShow5gFilter() {
        return settings.getBoolean("show_5g_filter", false);
    }
}
