/*
 * Opens the private collector preferences and keeps two JSON entries there: recent IPs keyed by
 * type, and the last location. instance, Holder.INSTANCE and InstanceHolder.instance all point to
 * the same object.
 */
package app.telephony.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import app.telephony.sensors.DeviceLocation;
import core.util.AppContext;

/**
 * The collector preferences (file "collector").
 */
public class PrefsProvider {
    public static final PrefsProvider instance = new PrefsProvider();

    public static final class Holder {
        public static final PrefsProvider INSTANCE = instance;
    }

    public static final class InstanceHolder {
        public static final PrefsProvider instance = PrefsProvider.instance;
    }

    public SharedPreferences getPreferences() {
        return AppContext.context.getSharedPreferences("collector", Context.MODE_PRIVATE);
    }

    public String getRecentIps() {
        return getPreferences().getString("recent_ips", null);
    }

    /**
     * Read-modify-write of one string, synchronized so concurrent puts through this object do not
     * drop each other. Storing type 2 into a map holding "1" keeps "1" and sets "2" to an object
     * with ip and time, and a repeated type is overwritten.
     */
    public synchronized void putRecentIp(int type, String ip, long time) {
        try {
            String stored = getRecentIps();
            JSONObject all = stored == null ? new JSONObject() : new JSONObject(stored);
            all.put(String.valueOf(type), new JSONObject().put("ip", ip).put("time", time));
            getPreferences().edit().putString("recent_ips", all.toString()).apply();
        } catch (JSONException e) {
            // Unparseable stored JSON discards the whole map instead of failing.
            getPreferences().edit().remove("recent_ips").apply();
        }
    }

    public DeviceLocation getLastLocation() {
        String json = getPreferences().getString("last_location", null);
        return json == null ? null : DeviceLocation.fromJson(json);
    }

    public void setLastLocation(DeviceLocation location) {
        // A null string removes the key, so getLastLocation then returns null.
        getPreferences().edit().putString("last_location", location == null ? null : location.toJson().toString()).apply();
    }
}
