package app.telephony.sensors;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.SettingsClient;

import app.sdk.core.settings.SettingsFlags;
import app.telephony.util.PrefsProvider;
import core.util.AppContext;
import sdk.collector.core.config.AppConfig;

/**
 * Fixes from Play services' fused provider; where Play services are unavailable, from the
 * platform LocationManager. The callers' lazy block sets the fields and calls start().
 */
public class FusedLocationSource extends LocationSource
{
    public static final class Holder { public static final FusedLocationSource INSTANCE = new FusedLocationSource(); }

    public FusedLocationProviderClient locationClient;
    public SettingsFlags settingsFlags;
    public LocationConverter converter;
    public SettingsClient settingsClient;
    public PrefsProvider prefs;
    public AppConfig config;
    public volatile DeviceLocation lastLocation;
    public FusedLocationCallback callback;

    private final PlatformLocationSource fallback = new PlatformLocationSource(this);

    @SuppressLint("MissingPermission")
    public void start() {
        if (!settingsFlags.hasLocationPermission()) return;
        long interval = config.settings.json.optLong("location_interval_ms", 60000);
        if (playServicesAvailable()) {
            locationClient.requestLocationUpdates(LocationRequest.create().setInterval(interval), callback, Looper.getMainLooper());
        } else {
            fallback.request(interval);
        }
    }

    private static boolean playServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppContext.context) == ConnectionResult.SUCCESS;
    }

    @Override public DeviceLocation getLocation() { return lastLocation; }

    public void onNewLocation(Location l) {
        lastLocation = converter.convert(l);
        prefs.setLastLocation(lastLocation);
        notifyListeners(lastLocation);
    }
}
