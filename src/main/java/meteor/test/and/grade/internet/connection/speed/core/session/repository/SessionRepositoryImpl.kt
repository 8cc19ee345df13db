package meteor.test.and.grade.internet.connection.speed.core.session.repository

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import core.util.AppContext
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import meteor.test.and.grade.internet.connection.data.SessionStore
import meteor.test.and.grade.internet.connection.speed.features.common.location.LocationRepository

class SessionRepositoryImpl(private val client: FusedLocationProviderClient, private val store: SessionStore) : LocationRepository {
    private var listener: LocationRepository.Listener? = null

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.lastLocation?.let { listener?.onLocationUpdate(it) }
        }
    }

    override fun startUpdates() {
        if (listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .any { ContextCompat.checkSelfPermission(AppContext.context, it) == PackageManager.PERMISSION_GRANTED }) {
            client.requestLocationUpdates(LocationRequest.create().setInterval(10000), callback, Looper.getMainLooper())
        }
    }

    override fun stopUpdates() {
        client.removeLocationUpdates(callback)
    }

    override fun setListener(listener: LocationRepository.Listener) {
        this.listener = listener
    }
}
