/*
 * Keeps the latest fix from the platform LocationManager and pushes it to registered LocationAware
 * listeners. Updates are requested when the listener set goes from empty to non-empty and removed
 * when it empties again, and both changes are synchronized so the set and the registration stay in
 * step. getLocation falls back to the newest last-known fix while no update has arrived.
 */
package app.telephony.sensors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import app.sdk.core.settings.SettingsFlags;
import core.util.AppContext;

/** Fixes from the platform LocationManager (network and GPS providers); listens while it has listeners. */
public class PlatformLocationSource extends LocationSource implements LocationListener
{
    public static final class Holder { public static final PlatformLocationSource INSTANCE = new PlatformLocationSource(); }

    private final LocationConverter converter = new LocationConverter();
    private volatile DeviceLocation lastLocation;

    private static LocationManager manager() {
        return (LocationManager) AppContext.context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override public synchronized void addListener(LocationAware listener) {
        boolean first = listeners.isEmpty();
        super.addListener(listener);
        // Adding a second listener, or one already present, does not request again.
        if (first) request();
    }

    @Override public synchronized void removeListener(LocationAware listener) {
        super.removeListener(listener);
        if (listeners.isEmpty()) manager().removeUpdates(this);
    }

    @SuppressLint("MissingPermission")
    private void request() {
        // Without permission nothing is requested, and a later listener only retries after the set
        // has emptied.
        if (!SettingsFlags.Holder.INSTANCE.hasLocationPermission()) return;
        for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            try {
                // Zero interval and zero distance ask for every update, and the callbacks run on
                // the main looper.
                manager().requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
            } catch (IllegalArgumentException ignored) { } // the device lacks this provider
        }
    }

    @SuppressLint("MissingPermission")
    @Override public DeviceLocation getLocation() {
        // A live update is always preferred; without permission it is returned as is, possibly
        // null.
        if (lastLocation != null || !SettingsFlags.Holder.INSTANCE.hasLocationPermission()) return lastLocation;
        Location newest = null;
        for (String provider : manager().getProviders(true)) {
            Location known = manager().getLastKnownLocation(provider);
            // Keeps the fix with the latest time across the enabled providers; this fallback is
            // not cached in lastLocation.
            if (known != null && (newest == null || known.getTime() > newest.getTime())) newest = known;
        }
        return converter.convert(newest);
    }

    @Override public void onLocationChanged(Location location) {
        lastLocation = converter.convert(location);
        notifyListeners(lastLocation);
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override public void onProviderEnabled(String provider) { }

    @Override public void onProviderDisabled(String provider) { }
}
