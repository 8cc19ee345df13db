package sdk.collector.core.config;

import app.telephony.util.PrefsProvider;

/** The last configuration JSON downloaded, kept in the collector preferences. */
public class ConfigSource {
    private static final String KEY = "config_json";

    public String load() {
        // Null when nothing has been saved yet.
        return PrefsProvider.Holder.INSTANCE.getPreferences().getString(KEY, null);
    }

    public void save(String json) {
        // apply writes in the background.
        PrefsProvider.Holder.INSTANCE.getPreferences().edit().putString(KEY, json).apply();
    }
}
