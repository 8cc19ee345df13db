/*
 * View states of the coverage map screen, together with the data they carry: a city list, a
 * location, filter state, operator settings, a selected city, or an error for no selected network.
 */
package coverage.map.state

import android.location.Location
import coverage.map.base.ViewState
import meteor.test.and.grade.internet.connection.speed.feature.coveragemap.domain.City
import meteor.test.and.grade.internet.connection.speed.feature.coveragemap.domain.NetworkFilterSettings

sealed class CoverageMapViewState : ViewState {
    data class ListViewState(val cities: List<City>) : CoverageMapViewState()
    data class LocationViewState(val data: LocationData) : CoverageMapViewState()
    object UnselectedNetworkError : CoverageMapViewState()
    data class FilterViewState(val state: CoverageMapState) : CoverageMapViewState()
    data class OperatorViewState(val filterSettings: NetworkFilterSettings) : CoverageMapViewState()
    data class CitySelected(val city: City) : CoverageMapViewState()
}

/**
 * A plain class rather than a data class: its fields can change in place, and equality is by
 * identity.
 */
class CoverageMapState(
    var permissionState: LocationPermissionState,
    var location: Location? = null,
    val filterSettings: NetworkFilterSettings? = null
)

data class LocationData(val location: Location)

/**
 * Location access states: granted, denied, or background permission.
 */
sealed class LocationPermissionState {
    object LocationPermissionGrantedState : LocationPermissionState()
    object LocationDeniedState : LocationPermissionState()
    object BackgroundPermissionState : LocationPermissionState()
}
