/*
 * getExtraInfo chooses the fused source when fused_location_provider_enabled is absent or true,
 * and the platform source otherwise. It then checks that source's fix with
 * DeviceLocation.isWithinLimits against the configured maximum age and accuracy, so a null fix
 * gives LACKS_RECENT_LOCATION.
 */
package app.telephony.sensors;

import android.content.ContentValues;

import app.config.AppBootstrap;
import app.schedule.EventMonitor.Event;
import app.telephony.api.data.result.Result;
import sdk.collector.core.config.AppConfig;

/** No columns; raises whether the source RecentLocationMeasurement.perform listened to holds a fix within the limits. */
public class RecentLocationResult implements Result
{
    @Override public Event getExtraInfo() {
        AppConfig appConfig = AppBootstrap.getInstance().config;
        LocationSource source = appConfig.settings.getBoolean("fused_location_provider_enabled", true)
                ? FusedLocationSource.Holder.INSTANCE : PlatformLocationSource.Holder.INSTANCE;
        return DeviceLocation.isWithinLimits(source.getLocation(), appConfig.getLocationMaxAge(), appConfig.getLocationMaxAccuracy())
                ? Event.HAS_RECENT_LOCATION : Event.LACKS_RECENT_LOCATION;
    }

    @Override public ContentValues toContentValues(ContentValues contentValues) { return contentValues; }
}
