package app.telephony.sensors;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.telephony.api.config.RemoteConfig;
import app.telephony.api.data.result.Result;
import app.telephony.api.event.ExtraInfo;
import app.telephony.config.AppBootstrap;
import app.telephony.config.AppRemoteConfig;
import app.telephony.config.ConfigValues;
import app.telephony.settings.SettingsFlags;
import app.telephony.util.PrefsProvider;

/**
 * Carries no columns; its value is the event that says whether a fresh location or a recent Wi-Fi
 * IPv4 resolve is available.
 */
public class LocationMeasurementResult implements Result
{
    public RemoteConfig config;
    public LocationMeasurementResult() {
        config = AppBootstrap.getInstance().config;
    }

    @Override public ExtraInfo getExtraInfo() {
        boolean locationConditionsMet = false;
        AppRemoteConfig appConfig = AppBootstrap.getInstance().config;
        ConfigValues values = appConfig.values;
        LocationSource source;
        // Mirrors the measurement's choice of source and lazy fused setup, so the check reads the
        // same source the measurement listened to.
        if (values.getBoolean("fused_location_provider_enabled", true)) {
            Context context = m.b.a.c.d.o.e.j_2;
            PrefsProvider prefs = PrefsProvider.Holder.INSTANCE;
            SettingsFlags flags = SettingsFlags.Holder.INSTANCE;
            FusedLocationSource fused = FusedLocationSource.Holder.INSTANCE;
            source = fused;
            // Lazily set up the fused provider on first use
            if (fused.locationClient == null) {
                fused.settingsFlags = flags;
                fused.converter = new LocationConverter();
                fused.locationClient = m.b.a.c.h.e.a(context);
                fused.settingsClient = new m.b.a.c.h.j(context);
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
        locationConditionsMet = m.b.a.c.d.o.e.L(location, ((AppRemoteConfig) config).getLocationMaxAge(), ((AppRemoteConfig) config).getLocationMaxAccuracy());
        // A qualifying location wins outright; the stored IP check is only a fallback.
        if (locationConditionsMet) return ExtraInfo.HAS_FRESH_LOCATION_OR_WIFI_IP;
        long latestResolveTime = 0;
        PrefsProvider prefsProvider = PrefsProvider.Holder.INSTANCE;
        String recentIpsJson = prefsProvider.getRecentIps();
        try {
            JSONObject recentIpsObj = new JSONObject(recentIpsJson);
            // Reads the entry keyed "1" of the stored recent IPs; a missing, malformed or null
            // value leaves latestResolveTime at 0, which counts as not fresh.
            JSONObject ipv4Obj = recentIpsObj.getJSONObject(String.valueOf(1));
            latestResolveTime = ipv4Obj.getLong("time");
        } catch (ClassCastException e) { ;
        } catch (NullPointerException e) {
        } catch (JSONException e) { }

        boolean hasFreshWifiIpv4 = false;
        if (latestResolveTime > 0) {
            long now = System.currentTimeMillis();
            JSONObject configJson = ((AppRemoteConfig) config).values.json;
            // Defaults to one hour, 3600000 ms, when the config has no usable value.
            long freshnessMs = 3600000L;
            try {
                freshnessMs = configJson.getLong("ip_freshness_time_ms");
            } catch (Exception e) { }
            // The resolve is fresh if it happened within the window, inclusive; with the default,
            // one resolved 59 minutes ago qualifies and one at 61 minutes does not.
            hasFreshWifiIpv4 = latestResolveTime >= now - freshnessMs;
        }

        if(hasFreshWifiIpv4) return ExtraInfo.HAS_FRESH_LOCATION_OR_WIFI_IP;
        else return ExtraInfo.LACKS_FRESH_LOCATION_OR_WIFI_IP;
    }

    @Override public ContentValues toContentValues(ContentValues contentValues) {
         ; return contentValues;
    }
}
