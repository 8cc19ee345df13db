/*
 * Receives fused location batches from Google Play services and passes only the most recent
 * location of each batch to its FusedLocationSource.
 */
package app.telephony.sensors;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

public class FusedLocationCallback extends LocationCallback
{
    private final FusedLocationSource source;

    public FusedLocationCallback(FusedLocationSource source) { this.source = source; }

    @Override public void onLocationResult(LocationResult result) {
        source.onNewLocation(result.getLastLocation());
    }
}
