package app.telephony.sensors;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.SettingsClient;

import app.sdk.core.settings.SettingsFlags;
import app.telephony.util.PrefsProvider;
import sdk.collector.core.config.AppConfig;

/** Fixes from Play services' fused provider. The callers' lazy block sets the fields and calls start(). */
public class FusedLocationSource extends LocationSource
{
    public static final class Holder { public static final FusedLocationSource INSTANCE = new FusedLocationSource(); }

    public FusedLocationProviderClient locationClient;
    public SettingsFlags settingsFlags;
    public LocationConverter converter;
    public SettingsClient settingsClient;
    public PrefsProvider prefs;
    public AppConfig config;
    /**
     * Written on the main thread by onNewLocation and read from other threads through getLocation.
     */
    public volatile DeviceLocation lastLocation;
    public FusedLocationCallback callback;

    @SuppressLint("MissingPermission")
    public void start() {
        // Without permission no updates are requested, and lastLocation stays null until a fix
        // arrives.
        if (!settingsFlags.hasLocationPermission()) return;
        // The default of 60000 ms requests a fix about once a minute.
        long interval = config.settings.json.optLong("location_interval_ms", 60000);
        // Results arrive on the main looper, so onNewLocation runs on the main thread.
        locationClient.requestLocationUpdates(LocationRequest.create().setInterval(interval), callback, Looper.getMainLooper());
    }

    @Override public DeviceLocation getLocation() { return lastLocation; }

    public void onNewLocation(Location location) {
        // The fix is stored, then persisted, then passed to listeners. A null location propagates
        // as null to all three.
        lastLocation = converter.convert(location);
        prefs.setLastLocation(lastLocation);
        notifyListeners(lastLocation);
    }
}
