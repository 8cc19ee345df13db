/*
 * Decides on demand whether the device has a fresh location or a recently resolved IP.
 * getExtraInfo first asks the fused or platform location source for its current location and
 * checks it against the configured age and accuracy limits. If that fails, it reads the stored
 * recent-IP JSON and treats a resolve time inside the freshness window as fresh. Nothing is
 * cached, so each call re-evaluates against the current clock and stored state.
 */
package app.telephony.sensors;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.telephony.api.config.RemoteConfig;
import app.telephony.api.data.result.Result;
import app.schedule.EventMonitor.Event;
import app.config.AppBootstrap;
import sdk.collector.core.config.AppConfig;
import app.telephony.config.ConfigValues;
import app.sdk.core.settings.SettingsFlags;
import app.telephony.util.PrefsProvider;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsClient;
import core.util.AppContext;

public class LocationMeasurementResult implements Result
{
    /**
     * Taken from AppBootstrap at construction and cast to AppConfig for the limit and freshness
     * reads.
     */
    public RemoteConfig config;
    public LocationMeasurementResult() {
        config = AppBootstrap.getInstance().config;
    }

    @Override public Event getExtraInfo() {
        boolean locationConditionsMet = false;
        AppConfig appConfig = AppBootstrap.getInstance().config;
        ConfigValues values = appConfig.settings;
        LocationSource source;
        if (values.getBoolean("fused_location_provider_enabled", true)) {
            Context context = AppContext.context;
            PrefsProvider prefs = PrefsProvider.Holder.INSTANCE;
            SettingsFlags flags = SettingsFlags.Holder.INSTANCE;
            FusedLocationSource fused = FusedLocationSource.Holder.INSTANCE;
            source = fused;
            // Lazily set up the fused provider on first use
            if (fused.locationClient == null) {
                fused.settingsFlags = flags;
                fused.converter = new LocationConverter();
                fused.locationClient = LocationServices.getFusedLocationProviderClient(context);
                fused.settingsClient = new SettingsClient(context);
                fused.prefs = prefs;
                fused.config = appConfig;
                fused.lastLocation = prefs.getLastLocation();
                fused.callback = new FusedLocationCallback(fused);
                fused.start();
            }
        } else {
            source = PlatformLocationSource.Holder.INSTANCE;
        }
        DeviceLocation location = source.getLocation();
        locationConditionsMet = DeviceLocation.isWithinLimits(location, ((AppConfig) config).getLocationMaxAge(), ((AppConfig) config).getLocationMaxAccuracy());
        // A qualifying location settles the answer without touching the stored IP data.
        if (locationConditionsMet) return Event.HAS_FRESH_LOCATION_OR_WIFI_IP;
        long latestResolveTime = 0;
        PrefsProvider prefsProvider = PrefsProvider.Holder.INSTANCE;
        String recentIpsJson = prefsProvider.getRecentIps();
        // The object under key "1" must hold a numeric "time"; a missing key, a value of the wrong
        // type or unparsable text is caught and leaves latestResolveTime at 0, which counts as no
        // known resolve.
        try {
            JSONObject recentIpsObj = new JSONObject(recentIpsJson);
            JSONObject ipv4Obj = recentIpsObj.getJSONObject("1");
            latestResolveTime = ipv4Obj.getLong("time");
        } catch (ClassCastException e) { ;
        } catch (NullPointerException e) {
        } catch (JSONException e) { }

        boolean hasFreshWifiIpv4 = false;
        // A zero or negative time skips the window check, giving LACKS unless the location check
        // already passed.
        if (latestResolveTime > 0) {
            long now = System.currentTimeMillis();
            JSONObject configJson = ((AppConfig) config).settings.json;
            // One hour in milliseconds, used when "ip_freshness_time_ms" is absent or unreadable.
            long freshnessMs = 3600000L;
            try {
                freshnessMs = configJson.getLong("ip_freshness_time_ms");
            } catch (Exception e) { }
            // Example: now 10,000,000 and a window of 3,600,000 give a cutoff of 6,400,000, so a
            // resolve at 7,000,000 is fresh and one at 6,000,000 is not.
            hasFreshWifiIpv4 = latestResolveTime >= now - freshnessMs;
        }

        if(hasFreshWifiIpv4) return Event.HAS_FRESH_LOCATION_OR_WIFI_IP;
        else return Event.LACKS_FRESH_LOCATION_OR_WIFI_IP;
    }

    @Override public ContentValues toContentValues(ContentValues contentValues) {
        // Adds no columns; this result only supplies an event.
        return contentValues;
    }
}
