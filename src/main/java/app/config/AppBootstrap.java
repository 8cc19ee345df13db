/*
 * Keeps the remote configuration in one process-wide instance: the settings wrapped in an
 * `AppConfig`, the test configurations by key, and the selected key. The holder builds the
 * instance on the first `getInstance` call. The constructor reads the cached text from
 * `ConfigSource` and passes it through `apply`, and `apply` can later replace all three values
 * together. `getTestConfig` and `getSelectedConfigKey` read whatever the last `apply` stored.
 */
package app.config;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.telephony.measurement.MeasurementType;
import common.model.TestConfig;
import sdk.collector.core.config.AppConfig;
import sdk.collector.core.config.ConfigSource;

/** Holds the remote configuration last applied (the cached one at start). */
public class AppBootstrap {
    /**
     * Maps the four video measurement types to short string names. All other measurement types
     * have no entry, so a lookup for them gives null.
     */
    public static final Map<MeasurementType, String> typeMap = new EnumMap<>(MeasurementType.class);
    static {
        typeMap.put(MeasurementType.CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST, "youtube");
        typeMap.put(MeasurementType.CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST, "raltatia");
        typeMap.put(MeasurementType.CORE_X_FACEBOOK_EXOPLAYER_VIDEOTEST, "facebook");
        typeMap.put(MeasurementType.CORE_X_NETFLIX_EXOPLAYER_VIDEOTEST, "netflix");
    }

    /**
     * The nested holder defers creating the instance until `getInstance` first touches this class.
     * JVM class initialisation runs that creation once, even when several threads call at the same
     * time.
     */
    public static final class Holder {
        public static final AppBootstrap INSTANCE = new AppBootstrap();
    }

    public AppConfig config = new AppConfig(new JSONObject());
    private Map<String, TestConfig> testConfigs = new HashMap<>();
    private String selectedKey = "";

    private AppBootstrap() {
        String cached = new ConfigSource().load();
        // With no cached text, or text that fails to parse as JSON, the field defaults stay: empty
        // settings, no test configurations and an empty selected key.
        if (cached != null) {
            try {
                apply(new JSONObject(cached));
            } catch (JSONException ignored) {
            }
        }
    }

    public static AppBootstrap getInstance() {
        return Holder.INSTANCE;
    }

    public String getSelectedConfigKey() {
        return selectedKey;
    }

    /** The test configuration of key; an empty one (no type name, no tests) when absent. */
    public TestConfig getTestConfig(String key) {
        TestConfig testConfig = key == null ? null : testConfigs.get(key);
        // A null key and a key missing from the map both fall back to a fresh empty `TestConfig`,
        // so callers never receive null.
        return testConfig != null ? testConfig : new TestConfig(new JSONObject());
    }

    /** Replaces the configuration with json: `settings`, `test_configs`, `selected_test_config`. */
    public void apply(JSONObject json) {
        JSONObject settings = json.optJSONObject("settings");
        Map<String, TestConfig> tests = new HashMap<>();
        JSONObject testsJson = json.optJSONObject("test_configs");
        if (testsJson != null) {
            for (Iterator<String> keys = testsJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = testsJson.optJSONObject(key);
                // A key whose value is not a JSON object is skipped, so it later reads as absent
                // in `getTestConfig`.
                if (entry != null) {
                    tests.put(key, new TestConfig(entry));
                }
            }
        }
        // The new map is filled in a local variable and then assigned in one step, so the previous
        // map is replaced whole rather than emptied and refilled.
        testConfigs = tests;
        // A missing `selected_test_config` field yields the empty string.
        selectedKey = json.optString("selected_test_config", "");
        // A missing `settings` object still produces a usable config, built over an empty JSON
        // object.
        config = new AppConfig(settings != null ? settings : new JSONObject());
    }
}
