/*
 * Waits up to three seconds for a location within the configured age and accuracy limits, then
 * hands out a lazily created RecentLocationResult. perform chooses the fused or platform source by
 * the "fused_location_provider_enabled" setting, listens on it, and blocks on a one-count latch
 * that onLocationChanged releases only for a qualifying location. perform holds this object's
 * monitor while it waits, so the synchronized block in retrieveResult waits for it to finish.
 */
package app.telephony.sensors;

import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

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

public class RecentLocationMeasurement extends Measurement implements Reflectable, LocationAware
{
    public transient RemoteConfig config;
    /**
     * Transient fields are left out of Java serialization; config must be an AppConfig for the
     * casts in onLocationChanged.
     */
    public transient CountDownLatch locationLatch;

    /**
     * Marks a wait that is under way; perform returns at once while it is set and clears it after
     * removing the listener.
     */
    public AtomicBoolean inProgress = new AtomicBoolean(false);
    public RecentLocationResult result;

    public RecentLocationMeasurement()
    {
        config = AppBootstrap.getInstance().config;
    }

    @Override public MeasurementType getType() { return MeasurementType.CHECK_HAS_RECENT_LOCATION; }

    @Override public int getTimeRequired() { return 3000; }

    @Override synchronized
    public void perform(final Instruction instruction)
    {
        if (inProgress.get()) return;

        inProgress.set(true);
        // A new latch is made for each run before registering, so a callback just after
        // addListener counts down this run's latch.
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
            // An interruption ends the wait early and is dropped by the empty catch, so the
            // cleanup below still runs.
            locationLatch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) { }

        source.removeListener(this);
        inProgress.set(false);
    }

    // onLocationChanged() has been called
    @Override public void onLocationChanged(DeviceLocation location) {
        if(DeviceLocation.isWithinLimits(location, ((AppConfig) config).getLocationMaxAge(), ((AppConfig) config).getLocationMaxAccuracy()))
            locationLatch.countDown();
    }

    @Override public Result retrieveResult()
    {
        onResultRequested();

        synchronized (this)
        {
            // Created once and reused by later calls; perform does not touch it.
            if(result == null)
                result = new RecentLocationResult();
        }

        return result;
    }
}
