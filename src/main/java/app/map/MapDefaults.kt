/*
 * Holds the fallback map position: latitude 0, longitude 0.
 */
package app.map

import com.google.android.gms.maps.model.LatLng

object MapDefaults {
    val DEFAULT_LOCATION = LatLng(0.0, 0.0)
}
