/*
 * Coverage map domain types: cities, a name filter, a nearest-first comparator, and network filter
 * settings.
 */
package meteor.test.and.grade.internet.connection.speed.feature.coveragemap.domain

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import java.util.Locale

data class City(val name: String, val country: String, val latitude: Double, val longitude: Double) {
    fun toLocation(): Location = Location("city").also {
        it.latitude = latitude
        it.longitude = longitude
    }
}

class CityListFilter(val cities: MutableList<City>)

class CityNameFilter(private val query: String) : (City) -> Boolean {
    /**
     * Only the city name is lowercased, so the query must already be lowercase: "par" matches
     * Paris, but "Par" does not.
     */
    override fun invoke(city: City): Boolean = city.name.lowercase(Locale.US).contains(query)
}

class DistanceComparator(private val target: LatLng) : Comparator<City> {
    /**
     * Sorts by straight-line distance in meters from the target, nearest first.
     */
    override fun compare(a: City, b: City): Int = distance(a).compareTo(distance(b))

    private fun distance(city: City): Float {
        val result = FloatArray(1)
        Location.distanceBetween(target.latitude, target.longitude, city.latitude, city.longitude, result)
        return result[0]
    }
}

/**
 * Defaults are network 0, empty operator and type, 3G and 4G coverage on, and lower coverage off.
 */
data class NetworkFilterSettings(var network: Int = 0, var operator: String = "", var networkType: String = "",
                                 var coverage3G: Boolean = true, var coverage4G: Boolean = true,
                                 var lowerCoverage: Boolean = false)

data class OperatorNetwork(val filter: Int, val name: String)
