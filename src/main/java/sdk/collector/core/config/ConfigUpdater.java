/*
 * Downloads the remote configuration again once the refresh interval since the last successful
 * download has passed, then stores it, applies it and takes the collection state from it. It
 * returns status 1 when collection is enabled and either the state changed during this call or
 * this instance has not yet returned 1. Otherwise it returns 0. InstanceHolder keeps the shared
 * instance.
 */
package sdk.collector.core.config;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppBootstrap;
import app.telephony.util.PrefsProvider;
import sdk.collector.core.measurement.state.CollectionState;

/** Refreshes the configuration when due and tells whether collection is to be (re)applied. */
public class ConfigUpdater {
    /** Whether status 1 was already given in this process. */
    public boolean applied;

    public UpdateResult update(Context ctx, ConfigLoader loader, AppBootstrap bootstrap, PrefsProvider prefs) {
        SharedPreferences os = ctx.getSharedPreferences("oscontribution", Context.MODE_PRIVATE);
        CollectionState collectionState = CollectionState.getInstance();
        int previous = collectionState.getState();
        long now = System.currentTimeMillis();
        // The interval defaults to 86400000 ms, one day; with no stored download time the stored
        // value reads as 0, so a first call is due at once.
        if (now - os.getLong("config_download_time", 0L) >= bootstrap.config.settings.json.optLong("config_refresh_ms", 86400000L)) {
            String body = loader.load();
            if (body != null) {
                try {
                    JSONObject json = new JSONObject(body);
                    loader.source.save(body);
                    bootstrap.apply(json);
                    // The time is stored only after the body parsed, so a failed download or bad
                    // JSON is tried again on the next call.
                    os.edit().putLong("config_download_time", now).apply();
                    // Without a collection_state key the previous state is written back, which
                    // leaves the state unchanged.
                    collectionState.setState(json.optInt("collection_state", previous));
                } catch (JSONException ignored) {
                }
            }
        }
        int state = collectionState.getState();
        if (collectionState.isEnabled() && (state != previous || !applied)) {
            applied = true;
            return new UpdateResult(1);
        }
        return new UpdateResult(0);
    }

    public static final class UpdateResult {
        public final int status;

        public UpdateResult(int status) {
            this.status = status;
        }
    }

    public static final class InstanceHolder {
        public static final ConfigUpdater instance = new ConfigUpdater();
    }
}
