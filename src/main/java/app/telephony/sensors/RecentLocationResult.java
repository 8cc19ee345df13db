package app.telephony.sensors;

import android.content.ContentValues;
import android.content.Context;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsClient;

import app.config.AppBootstrap;
import app.schedule.EventMonitor.Event;
import app.sdk.core.settings.SettingsFlags;
import app.telephony.api.data.result.Result;
import app.telephony.util.PrefsProvider;
import core.util.AppContext;
import sdk.collector.core.config.AppConfig;

/** No columns; raises whether the chosen location source holds a fix within the limits. */
public class RecentLocationResult implements Result
{
    @Override public Event getExtraInfo() {
        AppConfig appConfig = AppBootstrap.getInstance().config;
        LocationSource source;
        if (appConfig.settings.getBoolean("fused_location_provider_enabled", true)) {
            Context context = AppContext.context;
            PrefsProvider prefs = PrefsProvider.Holder.INSTANCE;
            FusedLocationSource fused = FusedLocationSource.Holder.INSTANCE;
            source = fused;
            if (fused.locationClient == null) {
                fused.settingsFlags = SettingsFlags.Holder.INSTANCE;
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
        return DeviceLocation.isWithinLimits(source.getLocation(), appConfig.getLocationMaxAge(), appConfig.getLocationMaxAccuracy())
                ? Event.HAS_RECENT_LOCATION : Event.LACKS_RECENT_LOCATION;
    }

    @Override public ContentValues toContentValues(ContentValues contentValues) { return contentValues; }
}
