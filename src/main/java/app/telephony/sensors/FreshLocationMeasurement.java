/*
 * Waits up to three seconds for a location that meets the configured age and accuracy limits, then
 * hands out a result that judges freshness only when asked. perform picks the fused or platform
 * source by the "fused_location_provider_enabled" setting (default true), registers this object as
 * a listener, and blocks on a one-count latch that onLocationChanged releases. Because perform is
 * synchronized and holds this object's monitor while it waits, the synchronized block in
 * retrieveResult cannot run until the wait ends.
 */
package app.telephony.sensors;

import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.telephony.api.config.RemoteConfig;
import app.telephony.api.data.result.Result;
import app.config.AppBootstrap;
import sdk.collector.core.config.AppConfig;
import app.measurement.Instruction;
import app.telephony.measurement.Measurement;
import app.telephony.measurement.MeasurementType;
import app.telephony.measurement.traits.Reflectable;
import app.sdk.core.settings.SettingsFlags;
import app.telephony.util.PrefsProvider;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsClient;
import core.util.AppContext;

public class FreshLocationMeasurement extends Measurement implements Reflectable, LocationAware
{
    /**
     * Transient, so Java serialization skips the config and the latch; config is cast to AppConfig
     * when checking limits, so it must be one or the cast throws ClassCastException.
     */
    public transient RemoteConfig config;
    public transient CountDownLatch locationLatch;

    public boolean inProgress = false;
    public LocationMeasurementResult result;

    public FreshLocationMeasurement() {
        config = AppBootstrap.getInstance().config;
    }

    @Override public MeasurementType getType() { return MeasurementType.CHECK_FRESH_LOCATION_OR_WIFI_IP; }

    @Override public int getTimeRequired() { return 3000; }

    @Override synchronized
    public void perform(final Instruction instruction)
    {
        // A run already marked in progress makes this call return at once without waiting.
        if (inProgress) return;

        inProgress = true;
        // The latch is created before the listener is added, so a callback arriving right after
        // registration has a latch to count down.
        locationLatch = new CountDownLatch(1);
        AppConfig appConfig = AppBootstrap.getInstance().config;
        LocationSource source;
        if (appConfig.settings.getBoolean("fused_location_provider_enabled", true)) {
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
        source.addListener(this);

        try {
            // The await result is ignored, so a timeout and an interruption both fall through to
            // cleanup; an interruption restores the flag for the caller.
            locationLatch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // Removing the listener and clearing the flag happen after both an early release and a
        // timeout, so the next perform starts clean.
        source.removeListener(this);
        inProgress = false;
    }

    // onLocationChanged() has been called
    @Override public void onLocationChanged(DeviceLocation location) {
        // Readings outside the limits are ignored, so only a qualifying location ends the wait
        // before the timeout.
        if(DeviceLocation.isWithinLimits(location, ((AppConfig) config).getLocationMaxAge(), ((AppConfig) config).getLocationMaxAccuracy()))
            locationLatch.countDown();
    }

    @Override public Result retrieveResult()
    {
        onResultRequested();

        synchronized (this)
        {
            if(result == null)
                result = new LocationMeasurementResult();
        }

        return result;
    }
}
