/*
 * View model for the coverage map screen. Location fixes arrive through the `LocationRepository`
 * listener and are posted as LiveData; after `requestLocation`, the next fix also becomes a
 * location view state. The filter settings are loaded once from `CoverageStorage`, changed in
 * place by the filter handlers, saved back and emitted as a view state. `doNetworkCall` combines
 * map bounds with the current filter and loads cities on a background thread. `loadOperators`
 * fills the operator list that `onFilterChanged` searches.
 */
package app.coverage.map

import android.Manifest
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.network.NetworkQueryParams
import app.permission.PermissionStore
import coverage.map.base.BaseViewModel
import coverage.map.state.CoverageEvent
import coverage.map.state.CoverageMapState
import coverage.map.state.CoverageMapViewState
import coverage.map.state.LocationData
import coverage.map.state.LocationPermissionState
import kotlin.concurrent.thread
import meteor.test.and.grade.internet.connection.shared.ResourceProvider
import meteor.test.and.grade.internet.connection.speed.feature.coveragemap.domain.NetworkFilterSettings
import meteor.test.and.grade.internet.connection.speed.feature.coveragemap.domain.OperatorNetwork
import meteor.test.and.grade.internet.connection.speed.features.common.location.LocationRepository
import meteor.test.and.grade.internet.connection.speed.features.common.mapper.NetworkTypeMapper
import meteor.test.and.grade.internet.connection.speed.features.coverage.data.NetworkCoverageUseCase
import meteor.test.and.grade.internet.connection.speed.features.coverage.domain.CoverageStorage
import meteor.test.and.grade.internet.connection.speed.features.coverage.domain.NetworkTypeProvider
import meteor.test.and.grade.internet.connection.speed.features.tracking.EventTracker
import meteor.test.and.grade.internet.connection.speed.network.NetworkTypeResponseMapper

class CoverageMapViewModel(
    resourceProvider: ResourceProvider,
    val locationTracker: LocationRepository,
    private val coverageStorage: CoverageStorage,
    private val selectedMapper: NetworkTypeMapper,
    private val requestMapper: NetworkTypeMapper,
    private val networkTypeProvider: NetworkTypeProvider,
    private val responseMapper: NetworkTypeResponseMapper,
    private val eventTracker: EventTracker,
    val permissionStore: PermissionStore,
    private val coverageUseCase: NetworkCoverageUseCase
) : BaseViewModel<CoverageMapViewState, CoverageEvent>(), LocationRepository.Listener {

    private val locationData = MutableLiveData<LocationData>()
    val locationUpdates: LiveData<LocationData> get() = locationData
    /**
     * Copies each location into `filterState`. Because `filterState` is lateinit, it must be
     * assigned before this observer receives a value, or the access throws
     * `UninitializedPropertyAccessException`.
     */
    val locationUpdatesObserver = Observer<LocationData> { filterState.location = it.location }

    var allOperatorsLabel: String = ""
    /**
     * Loaded once at construction. The filter handlers mutate this same object and save it back,
     * so it always holds the latest choice.
     */
    val filterSettings: NetworkFilterSettings = coverageStorage.load()
    lateinit var filterState: CoverageMapState
    val operators: MutableList<OperatorNetwork> = ArrayList()
    var autoRefresh = true
    var firstLoad = true
    @JvmField var filtersVisible = false

    /**
     * Volatile because `requestLocation` sets the flag on the caller's thread, while
     * `onLocationUpdate` may read it on another thread.
     */
    @Volatile private var moveToNextFix = false
    /**
     * Remembers the last map bounds so that `refresh` can repeat the query with them; it is null
     * until the first `doNetworkCall` with params.
     */
    private var lastParams: NetworkQueryParams? = null

    override fun onLocationUpdate(location: Location) {
        // `postValue` lets updates arrive from any thread; the value is delivered on the main
        // thread.
        locationData.postValue(LocationData(location))
        if (moveToNextFix) {
            // Cleared before emitting, so only the first fix after each request becomes a
            // `LocationViewState`; later fixes only update the LiveData.
            moveToNextFix = false
            setViewState(CoverageMapViewState.LocationViewState(LocationData(location)))
        }
    }

    /**
     * The checks run in order: no location permission gives denied. On Android 10 and later, a
     * missing background permission gives `BackgroundPermissionState`. Otherwise permission is
     * granted. For example, on API 28 with location granted, the background check is skipped and
     * the result is granted.
     */
    fun currentPermissionState(): LocationPermissionState = when {
        !permissionStore.hasLocationPermission() -> LocationPermissionState.LocationDeniedState
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !permissionStore.hasPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION) ->
            LocationPermissionState.BackgroundPermissionState
        else -> LocationPermissionState.LocationPermissionGrantedState
    }

    fun loadOperators() {
        // The operator fetch and mapping run on a new thread. The result is appended on the main
        // looper, so `operators` is only changed on the main thread.
        thread {
            val list = responseMapper.map(networkTypeProvider.operators())
            Handler(Looper.getMainLooper()).post { operators.addAll(list) }
        }
    }

    fun refresh() = doNetworkCall()

    fun requestLocation() {
        moveToNextFix = true
        locationTracker.startUpdates()
    }

    fun doNetworkCall(params: NetworkQueryParams) {
        // `lastParams` keeps the caller's params unchanged. The copy sent to the use case replaces
        // operators with only the selected network, and network types with the request mapping of
        // the current filter.
        lastParams = params
        val query = params.copy(operators = listOf(filterSettings.network), networkTypes = requestMapper.map(filterSettings))
        // Each call starts its own thread for the city query and the state update, so overlapping
        // calls can finish in any order.
        thread { setViewState(CoverageMapViewState.ListViewState(coverageUseCase.cities(query))) }
    }

    fun doNetworkCall() {
        // Without earlier params, the query covers the whole world: north 90, east 180, south -90,
        // west -180, at zoom 0. The empty operator and type lists are replaced from the filter in
        // the overload above.
        doNetworkCall(lastParams ?: NetworkQueryParams(90.0, 180.0, -90.0, -180.0, 0f, emptyList(), emptyList()))
    }

    fun onFilterChanged() {
        // Uses the name of the first operator whose filter value equals the selected network. If
        // none matches, for instance before `loadOperators` has delivered, it falls back to
        // `allOperatorsLabel`.
        filterSettings.operator = operators.firstOrNull { it.filter == filterSettings.network }?.name ?: allOperatorsLabel
        val types = selectedMapper.map(filterSettings)
        // The display string joins the selected types with a comma and a space; for example, two
        // types A and B become "A, B".
        filterSettings.networkType = types.joinToString(", ")
        coverageStorage.save(filterSettings)
        eventTracker.track("filter_changed", filterSettings.network)
        // With no network type selected, the error state is emitted instead of the operator state;
        // the settings are still saved and tracked first.
        setViewState(if (types.isEmpty()) CoverageMapViewState.UnselectedNetworkError else CoverageMapViewState.OperatorViewState(filterSettings))
    }

    fun onFilterOptionSelected(isChecked: Boolean, key: String, oldValue: Boolean) {
        eventTracker.track(key, isChecked)
        // Keys other than these three change no setting, but they are still tracked and still
        // re-run `onFilterChanged`.
        when (key) {
            "coverage3G" -> filterSettings.coverage3G = isChecked
            "coverage4G" -> filterSettings.coverage4G = isChecked
            "lowerCoverage" -> filterSettings.lowerCoverage = isChecked
        }
        onFilterChanged()
    }

    override fun setViewState(state: CoverageMapViewState) {
        // A selected city is turned into a location state at that city's position, so observers of
        // this view model never receive `CitySelected` itself.
        super.setViewState(if (state is CoverageMapViewState.CitySelected)
            CoverageMapViewState.LocationViewState(LocationData(state.city.toLocation())) else state)
    }
}
