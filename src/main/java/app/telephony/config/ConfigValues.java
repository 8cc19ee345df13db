package app.telephony.config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The `settings` object of the remote configuration. */
public class ConfigValues {
    public final JSONObject json;

    public ConfigValues(JSONObject json) {
        this.json = json;
    }

    public boolean getBoolean(String key, boolean def) {
        return json.optBoolean(key, def);
    }

    /** The strings of the JSON array under key; empty when absent. */
    public List<String> getList(String key) {
        List<String> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }
}
