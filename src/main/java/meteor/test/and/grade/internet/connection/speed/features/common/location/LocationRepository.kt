/*
 * Contract for a location source: start and stop updates, with one listener receiving each
 * location.
 */
package meteor.test.and.grade.internet.connection.speed.features.common.location

import android.location.Location

interface LocationRepository {
    fun startUpdates()
    fun stopUpdates()
    fun setListener(listener: Listener)

    interface Listener {
        fun onLocationUpdate(location: Location)
    }
}
