/*
 * Location source over the fused provider. startUpdates asks for updates every 10 seconds on the
 * main looper, and the last location of each result goes to the listener.
 */
package meteor.test.and.grade.internet.connection.speed.core.session.repository

import android.os.Looper
import app.sdk.core.settings.SettingsFlags
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import meteor.test.and.grade.internet.connection.data.SessionStore
import meteor.test.and.grade.internet.connection.speed.features.common.location.LocationRepository

class SessionRepositoryImpl(private val client: FusedLocationProviderClient, private val store: SessionStore) : LocationRepository {
    private var listener: LocationRepository.Listener? = null

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // A result with no last location, or arriving before a listener is set, is dropped.
            result.lastLocation?.let { listener?.onLocationUpdate(it) }
        }
    }

    override fun startUpdates() {
        // Without location permission nothing is requested and no error is raised.
        if (SettingsFlags.Holder.INSTANCE.hasLocationPermission()) {
            client.requestLocationUpdates(LocationRequest.create().setInterval(10000), callback, Looper.getMainLooper())
        }
    }

    override fun stopUpdates() {
        // Removes the same callback object that startUpdates registered.
        client.removeLocationUpdates(callback)
    }

    override fun setListener(listener: LocationRepository.Listener) {
        this.listener = listener
    }
}
