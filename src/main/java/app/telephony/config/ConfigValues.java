package app.telephony.config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.network.util.DataUtils;

/** The `settings` object of the remote configuration. */
public class ConfigValues {
    public final JSONObject json;

    public ConfigValues(JSONObject json) {
        this.json = json;
    }

    public boolean getBoolean(String key, boolean def) {
        // Returns def when the key is absent or its value cannot be read as a boolean.
        return json.optBoolean(key, def);
    }

    /** The strings of the JSON array under key; empty when absent. */
    public List<String> getList(String key) {
        JSONArray array = json.optJSONArray(key);
        // A new list on every call, so callers may change it without touching the JSON.
        return array == null ? new ArrayList<>() : DataUtils.jsonArrayToStringList(array);
    }
}
