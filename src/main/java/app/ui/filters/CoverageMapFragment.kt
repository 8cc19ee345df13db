/*
 * Shows a map with a coverage tile overlay, turns each camera stop into a bounding-box query for
 * the view model, and drives the search, filter and location-permission panels around it.
 * onViewCreated finds the child SupportMapFragment, asks for the map asynchronously and wires the
 * click handlers. onMapReady then stores the map, applies the configured zoom and style, moves to
 * the default location and adds the tile overlay. After that, every onCameraIdle builds
 * NetworkQueryParams from the visible corners. Filter changes update the shared tileProvider and
 * clear the overlay's cache so tiles are fetched again, while EasyPermissions results and onResume
 * republish the view model's filter state with the current permission state.
 */
package app.ui.filters

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.content.res.ColorStateList
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import android.widget.LinearLayout

import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.RuntimeRemoteException

import app.databinding.CoverageMapFragmentBinding
import app.databinding.NetworkFilterDialogBinding

import app.di.CoverageTileProvider

import coverage.map.state.CoverageEvent
import app.coverage.map.CoverageMapViewModel
import coverage.map.state.CoverageMapViewState

import app.filter.FilterStore

import app.main.KeyboardHideListener

import app.map.MapDefaults

import meteor.test.and.grade.internet.connection.speed.feature.coveragemap.domain.CityListFilter
import meteor.test.and.grade.internet.connection.speed.feature.coveragemap.domain.City
import meteor.test.and.grade.internet.connection.speed.feature.coveragemap.domain.NetworkFilterSettings
import app.network.NetworkQueryParams

import app.permission.PermissionStore

import app.util.dpToPixels
import app.util.hideSoftKeyboard

import coverage.map.base.BaseCoverageMapFragment
import coverage.map.state.LocationPermissionState
import coverage.map.base.CoverageMapController

import androidx.appcompat.app.AlertDialog

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.TileOverlay

import meteor.test.and.grade.internet.connection.speed.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.TileOverlayOptions
import app.config.AppBootstrap
import pub.devrel.easypermissions.EasyPermissions

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Acts as its own map-ready callback, camera-idle listener and EasyPermissions callback receiver,
 * and implements the clearMap and refreshTileOverlay operations of CoverageMapController.
 */
class CoverageMapFragment : BaseCoverageMapFragment<CoverageMapViewModel, CoverageMapViewState, CoverageEvent>(),
        OnMapReadyCallback, GoogleMap.OnCameraIdleListener, EasyPermissions.PermissionCallbacks, CoverageMapController {

    /**
     * Obtained through Koin's viewModel delegate, so it is created on first access and kept across
     * configuration changes.
     */
    override val coverageViewModel: CoverageMapViewModel by viewModel()

    /**
     * Read by onMapReady to decide whether the my-location layer is enabled; other permission
     * checks here go through the view model's own permissionStore.
     */
    val permissionStore: PermissionStore by inject()
    
    /**
     * Used only in onMapReady, to read the initial zoom and the zoom bounds.
     */
    val filterStore: FilterStore by inject()

    /**
     * The same provider instance is given to every overlay that refreshTileOverlay adds, so
     * changing its networkFilterSettings affects whichever overlay is current.
     */
    private val tileProvider: CoverageTileProvider by inject()
    
    /**
     * Null until refreshTileOverlay adds an overlay, and replaced on each refresh; it is used only
     * to clear the tile cache when filters change.
     */
    private var tileOverlay: TileOverlay? = null

    var blueGreenTint: ColorStateList? = null

    //The zoom level of the map camera
    private var mapZoom = 0F

    /**
     * Replaced by the configured zoom in onMapReady before any camera move uses it.
     */
    private var zoomLevel = 12.0F

    override val viewResId = R.layout.fragment_coverage

    /**
     * Assigned in onMapReady. clearMap and onCameraIdle use it without an isInitialized check, so
     * they must not run before the map is ready.
     */
    private lateinit var map: GoogleMap

    /**
     * Built in onViewCreated; onCameraIdle keeps its targetLocation equal to the current camera
     * centre.
     */
    lateinit var searchViewAdapter: CityListAdapter

    /**
     * Backing list handed to CityListFilter when the search adapter is built.
     */
    private val cityList = ArrayList<City>()

    var hasLoadedOnce = false

    var buttonLayoutParams: LinearLayout.LayoutParams? = null

    var permanentlyDenied = false

    var backgroundLocationPermissionDialog: AlertDialog? = null

    private var permissionRationaleDialog: AlertDialog? = null

    private var mapFragment: SupportMapFragment? = null

    private var _binding: CoverageMapFragmentBinding? = null

    /**
     * Valid only between onCreateView, which inflates the binding, and onDestroyView, which clears it. Access outside
     * that window throws.
     */
    val binding get() = _binding!!

    var networkFilterDialogBinding: NetworkFilterDialogBinding? = null

    lateinit var filtersDialog: AlertDialog

    val remoteConfig: AppBootstrap get() = AppBootstrap.getInstance()

    /**
     * Moves the view relative to its current offset, so offsets add up: two calls with 100 move it
     * 200 pixels. The overshoot interpolator carries it past the end point before it settles, over
     * 230 ms. Passing null as the listener also replaces any listener left on the view's animator
     * by an earlier animation.
     */
    fun animateTranslationY(view: View, translationY: Float,
                            listenerAdapter: AnimatorListenerAdapter?) {
        view.animate()
                .translationYBy(translationY)
                .setInterpolator(OvershootInterpolator())
                .setListener(listenerAdapter)
                .setDuration(230L)
    }

    fun dismissBackgroundPermissionDialog() {
        // The dialog is null until it is first created, so the check avoids dismissing nothing.
        if (backgroundLocationPermissionDialog?.isShowing == true) {
            backgroundLocationPermissionDialog?.dismiss()
        }
    }

    /**
     * Centres on the location at the current zoomLevel, the configured zoom once the map is ready.
     */
    fun moveMapToLocation(location: Location) {
        try {
            // The map is only assigned once onMapReady has fired. Calls made before that
            // are ignored.
            if (::map.isInitialized) {
                val update = CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude,
                        location.longitude), zoomLevel)
                map.moveCamera(update)
            }
        } catch (e: NullPointerException) {
        }
    }

    /**
     * Does nothing if the panel is already gone. Otherwise it slides the map image and the panel
     * down by the image's height and hides both at once, so they disappear without waiting for the
     * slide. showBackgroundPermissionRequest resets this offset to zero.
     */
    fun hideBackgroundPermissionView() {
        if (binding.backgroundLocationPermissionView.root.visibility == View.GONE) {
            return
        }

        val mapImageView = binding.locationPermissionMapImage
        val height = mapImageView.height.toFloat()

        animateTranslationY(mapImageView, height, null)
        animateTranslationY(binding.backgroundLocationPermissionView.root, height, null)

        mapImageView.visibility = View.GONE
        binding.backgroundLocationPermissionView.root.visibility = View.GONE
    }

    /**
     * Calls onHidden right away when the layout is already gone, or when the slide-up ends. If a
     * slide is already running, it returns without calling this onHidden, and only the running
     * animation's callback fires. The operator card and search view move by the same negative
     * height: for a 300-pixel layout, all three rise 300 pixels and stay aligned.
     */
    fun hideNoPermissionCoverage(onHidden: () -> Unit) {
        val noPermissionView = binding.layoutNoPermissionCoverage
        val layout = noPermissionView.root

        if (layout.visibility == View.GONE) {
            onHidden.invoke()
            return
        }

        //Check if the animation is already running
        if (layout.getTag(R.id.IS_ANIMATING_TAG) == true) {
            return
        }

        // The tag marks the animation as running until onAnimationEnd clears it, which stops a
        // second call from starting an overlapping slide.
        layout.setTag(R.id.IS_ANIMATING_TAG, true)

        val height = -layout.height.toFloat()

        animateTranslationY(binding.operatorFilterCardView.root, height, null)
        animateTranslationY(binding.locationSearchView, height, null)

        animateTranslationY(layout, height, object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                layout.setTag(R.id.IS_ANIMATING_TAG, false)
                layout.visibility = View.GONE
                onHidden.invoke()
            }
        })
    }

    fun hideLocationDisabledLayout() {
        binding.layoutLocationDisabled.root.visibility = View.GONE
    }

    /**
     * The first call makes the layout visible. Later calls while it is shown play the shake
     * animation instead.
     */
    fun showLocationDisabledLayout() {
        //Shake the layout if it is already shown
        if (binding.layoutLocationDisabled.root.visibility == View.VISIBLE) {
            binding.layoutLocationDisabled.root.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_shake))
        } else {
            binding.layoutLocationDisabled.root.visibility = View.VISIBLE
        }
    }

    /**
     * Reverses the search button's click animation. The button scales back to full size, the
     * search view folds away to -90 degrees about X and is then removed, and the operator
     * container reappears. The container's 200 ms start delay matches the 200 ms fold, so it grows
     * back only after the search view has gone.
     */
    fun animateSearchClose() {
        requireView().hideSoftKeyboard()

        val searchButton = binding.locationSearchButton

        //Animate the reveal of the search button
        with(searchButton) {
            visibility = View.VISIBLE
            animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .alpha(1.0f)
                    .setDuration(400L)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            binding.locationSearchButton.visibility = View.VISIBLE
                        }
                    })
        }

        //Animate the hide of the search view
        with(binding.locationSearchView) {
            // Disabled so the search view ignores input while it folds away.
            isEnabled = false

            binding.locationSearchButton.visibility = View.VISIBLE
            animate()
                    .rotationX(-90.0f)
                    .setDuration(200L)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            binding.locationSearchView.visibility = View.GONE
                        }
                    })
        }

        //Animate the reveal of the operator container
        binding.operatorFilterCardView.operatorContainer.animate()
                .scaleY(1.0f)
                .alpha(1.0f)
                .setDuration(200L)
                .setStartDelay(200L)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        // The container is enabled again only after it has fully reappeared.
                        binding.operatorFilterCardView.operatorContainer.visibility = View.VISIBLE
                        binding.operatorFilterCardView.operatorContainer.isEnabled = true
                    }
                })
    }

    /**
     * The package URI points the settings screen at this app's details page. The context check
     * stops it from starting an activity while the fragment is detached.
     */
    fun openAppSettings() {
        if (context != null) {
            val uri = Uri.parse("package:" + activity?.packageName)
            val settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
            settingsIntent.addCategory(Intent.CATEGORY_DEFAULT)
            settingsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(settingsIntent)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = CoverageMapFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Updates the operator and network-type labels and stores the settings in the shared tile
     * provider. Clearing the overlay's tile cache makes the map request tiles again, and the
     * provider now answers with the new settings. If no overlay exists yet, the next one added by
     * refreshTileOverlay already uses these settings.
     */
    fun displayNetworkFilterState(filterSettings: NetworkFilterSettings) {
        binding.operatorFilterCardView.operatorTextView.text = filterSettings.operator
        binding.operatorFilterCardView.networkTypeTextView.text = filterSettings.networkType

        tileProvider.networkFilterSettings = filterSettings
        tileOverlay?.let {
            try {
                it.clearTileCache()
            } catch (e: RemoteException) {
                // RemoteException from the map client is rethrown as the unchecked
                // RuntimeRemoteException; the same wrapping is repeated around the other map calls
                // in this class.
                throw RuntimeRemoteException(e)
            }
        }
    }

    /**
     * The child map fragment is told first, while its view still exists, and the binding is
     * cleared last so it is not held after the view is gone.
     */
    override fun onDestroyView() {
        mapFragment?.onDestroyView()
        super.onDestroyView()
        _binding = null
    }

    /**
     * Pauses the child map fragment and removes everything drawn on the map, including the tile
     * overlay. tileOverlay keeps pointing at the removed overlay until refreshTileOverlay replaces
     * it.
     */
    override fun clearMap() {
        mapFragment?.onPause()
        try {
            map.clear()
        } catch (e: RemoteException) {
            throw RuntimeRemoteException(e)
        }
    }

    /**
     * Resumes the child map fragment, which pairs with the pause in clearMap. Once the map exists,
     * it adds a fresh overlay backed by tileProvider. fadeIn is off so tiles appear at once. When
     * autoRefresh is set it also asks the view model for a location, and onMapReady calls this
     * itself once the map first exists.
     */
    override fun refreshTileOverlay() {
        mapFragment?.onResume()

        if (::map.isInitialized) {
            val tileOverlayOptions = TileOverlayOptions()
            tileOverlayOptions.fadeIn(false)
            checkNotNull(tileProvider) { "tileProvider must not be null." }
            tileOverlayOptions.tileProvider(tileProvider)

            var addedOverlay: TileOverlay? = null
            try {
                checkNotNull(tileOverlayOptions) { "TileOverlayOptions must not be null." }
                val overlayDelegate = map.addTileOverlay(tileOverlayOptions)
                if (overlayDelegate != null) {
                    addedOverlay = overlayDelegate
                }
            } catch (e: RemoteException) {
                throw RuntimeRemoteException(e)
            }

            // If addTileOverlay returned null, tileOverlay becomes null and
            // displayNetworkFilterState then skips clearing the cache.
            tileOverlay = addedOverlay
        }

        if (coverageViewModel.autoRefresh) {
            coverageViewModel.requestLocation()
        }
    }

    /**
     * Request code 10 turns autoRefresh off, so later refreshTileOverlay calls stop requesting a
     * location, and then republishes the filter state with the current permission state. Request
     * code 20 opens the app settings when permanentlyDenied is set, and republishes the filter
     * state otherwise.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {

        when (requestCode) {

            10 -> {
                coverageViewModel.autoRefresh = false
                coverageViewModel.filterState.permissionState = coverageViewModel.currentPermissionState()
                coverageViewModel.setViewState(CoverageMapViewState.FilterViewState(coverageViewModel.filterState))
            }

            20 -> {

                if (permanentlyDenied) {
                    openAppSettings()
                } else {
                    coverageViewModel.filterState.permissionState = coverageViewModel.currentPermissionState()
                    coverageViewModel.setViewState(CoverageMapViewState.FilterViewState(coverageViewModel.filterState))
                }
            }
        }
    }

    /**
     * The permission state is read again on every resume, so a change made in system settings
     * while the fragment was away shows on return. A location is requested only when permission is
     * held, and firstLoad is cleared after the first resume.
     */
    override fun onResume() {
        super.onResume()
        val hasLocationPermission = coverageViewModel.permissionStore.hasLocationPermission()
        coverageViewModel.filterState.permissionState = coverageViewModel.currentPermissionState()
        coverageViewModel.setViewState(CoverageMapViewState.FilterViewState(coverageViewModel.filterState))
        if (hasLocationPermission) {
            coverageViewModel.requestLocation()
        }
        coverageViewModel.firstLoad = false
    }

    /**
     * Reads the zoom and the centre, and passes the centre to the search adapter as its target
     * location. The query box uses the visible region's far-left and near-right corners, in the
     * order top latitude, right longitude, bottom latitude, left longitude. For far-left (51.6,
     * -0.3) and near-right (51.4, 0.1), the params are (51.6, 0.1, 51.4, -0.3, zoom, empty,
     * empty).
     */
    override fun onCameraIdle() {
        val position: CameraPosition = try {
            map.cameraPosition
        } catch (e: RemoteException) {
            throw RuntimeRemoteException(e)
        }
        mapZoom = position.zoom

        val centrePosition: CameraPosition = try {
            map.cameraPosition
        } catch (e: RemoteException) {
            throw RuntimeRemoteException(e)
        }
        val mapCentre = centrePosition.target
        searchViewAdapter.targetLocation = mapCentre

        val farProjection = try {
            map.projection
        } catch (e: RemoteException) {
            throw RuntimeRemoteException(e)
        }
        val farRegion = try {
            farProjection.visibleRegion
        } catch (e: RemoteException) {
            throw RuntimeRemoteException(e)
        }

        //Create the Network Request
        val topLeft = farRegion.farLeft

        val nearProjection = try {
            map.projection
        } catch (e: RemoteException) {
            throw RuntimeRemoteException(e)
        }
        val nearRegion = try {
            nearProjection.visibleRegion
        } catch (e: RemoteException) {
            throw RuntimeRemoteException(e)
        }
        val bottomRight = nearRegion.nearRight

        val networkQueryParams = NetworkQueryParams(topLeft.latitude, bottomRight.longitude,
                bottomRight.latitude, topLeft.longitude, mapZoom, emptyList(), emptyList())

        coverageViewModel.doNetworkCall(networkQueryParams)
    }

    /**
     * The child map fragment starts after this fragment and, in onStop, stops before it, so its
     * lifecycle stays nested inside this one.
     */
    override fun onStart() {
        super.onStart()
        mapFragment?.onStart()
    }

    override fun onStop() {
        mapFragment?.onStop()
        super.onStop()
    }

    /**
     * Both codes republish the filter state with the new permission state. Code 10 then requests a
     * location, and code 20 sends ShowThanksAction.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {

        when (requestCode) {

            10 -> {
                coverageViewModel.filterState.permissionState = coverageViewModel.currentPermissionState()
                coverageViewModel.setViewState(CoverageMapViewState.FilterViewState(coverageViewModel.filterState))
                coverageViewModel.requestLocation()
            }

            20 -> {
                coverageViewModel.filterState.permissionState = coverageViewModel.currentPermissionState()
                coverageViewModel.setViewState(CoverageMapViewState.FilterViewState(coverageViewModel.filterState))
                coverageViewModel.sendEvent(CoverageEvent.ShowThanksAction)
            }
        }
    }

    /**
     * Runs after onCreateView, so the binding is available here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as KeyboardHideListener?)?.registerFragment(this)

        // The layout must contain a SupportMapFragment with id coverageMap; otherwise this
        // non-null cast throws.
        this.mapFragment = childFragmentManager.findFragmentById(R.id.coverageMap) as SupportMapFragment

        blueGreenTint = ColorStateList.valueOf(resources.getColor(R.color.blue_green))

        buttonLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            // The 20 dp margin is converted to pixels, so the spacing looks the same on every
            // screen density.
            bottomMargin = requireContext().dpToPixels(20)
        }

        // Each new view hosts a new map, so it is requested again
        this.mapFragment?.getMapAsync(this)
        
        searchViewAdapter = CityListAdapter(requireContext(), CityListFilter(cityList))

        with(binding.locationSearchView) {
            setAdapter(searchViewAdapter)

            setEditorActionListener { textView, _, _ ->
                textView.hideSoftKeyboard()
            }

            setCloseClick {
                animateSearchClose()
            }

            // The clicked item is cast to City, and the selection is published as a CitySelected
            // view state.
            setItemClick { city ->
                coverageViewModel.setViewState(CoverageMapViewState.CitySelected(city as City))
            }
        }

        binding.locateMeButton.setOnClickListener {
            coverageViewModel.requestLocation()
        }

        //Handle all the click actions for the search button
        with(binding.locationSearchButton) {
            // The button stays disabled until its hide animation ends, so repeated taps cannot
            // restart the animations halfway. The tap triggers the view model's network call and
            // swaps the button for the search view.
            setOnClickListener {
                isEnabled = false
                coverageViewModel.doNetworkCall()

                //Animate the hide of the search button
                animate()
                        .scaleX(0.0f)
                        .scaleY(0.0f)
                        .alpha(0.0f)
                        .setDuration(400L)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                super.onAnimationEnd(animation)
                                isEnabled = true
                                visibility = View.GONE
                            }
                        })

                //Animate the reveal of the search view
                with(binding.locationSearchView) {
                    visibility = View.VISIBLE

                    // Starting at -90 degrees, edge-on, makes the search view unfold into place
                    // rather than appear at once.
                    rotationX = -90.0f

                    animate()
                            .rotationX(0.0f)
                            .setDuration(200L)
                            .setListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    super.onAnimationEnd(animation)
                                    isEnabled = true
                                }
                            })
                }

                //Animate the hide of the operator container
                with(binding.operatorFilterCardView.operatorContainer) {
                    isEnabled = false
                    animate()
                            .scaleY(0.0f)
                            .alpha(0.0f)
                            .setDuration(200L)
                            .setListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    super.onAnimationEnd(animation)
                                    binding.operatorFilterCardView.operatorContainer.visibility = View.GONE
                                }
                            })
                }

            }
        }


        //Show the filter drop down menu
        binding.operatorFilterCardView.operatorContainer.setOnClickListener {
            // With location permission, it asks for the filter dialog with the current settings
            // and operators; without it, it asks for the permission.
            if (coverageViewModel.permissionStore.hasLocationPermission()) {
                coverageViewModel.sendEvent(CoverageEvent.ShowNetworkFiltersAction(
                        coverageViewModel.filterSettings,
                        coverageViewModel.operators
                ))
            } else {
                coverageViewModel.sendEvent(CoverageEvent.RequestLocationPermissionAction)
            }
        }

        //Show the background location permission information
        binding.backgroundLocationPermissionView.learnHowButton.setOnClickListener {
            coverageViewModel.sendEvent(CoverageEvent.ShowBackgroundPermissionDialogAction)
        }

        // Slides the permission panel, the map image, the legend and both map buttons down by the
        // panel's height. All five move the same distance, so their positions relative to each
        // other do not change.
        binding.backgroundLocationPermissionView.minimiseButton.setOnClickListener {
            //Slide the background location permission UI and the map buttons down
            val mapImageView = binding.locationPermissionMapImage
            val height = binding.backgroundLocationPermissionView.root.height.toFloat()

            // After minimising, tapping the map image hides the minimise button.
            mapImageView.setOnClickListener {
                binding.backgroundLocationPermissionView.minimiseButton.visibility = View.GONE
            }

            animateTranslationY(binding.backgroundLocationPermissionView.root, height, null)
            animateTranslationY(mapImageView, height, null)
            animateTranslationY(binding.coverageMapLegend.root, height, null)
            animateTranslationY(binding.locateMeButton, height, null)
            animateTranslationY(binding.locationSearchButton, height, null)
        }

        //Close the no permission recommendation view
        binding.layoutNoPermissionCoverage.btCloseMessageNoPermission.setOnClickListener {
            coverageViewModel.sendEvent(CoverageEvent.RefreshResults)
        }

        binding.layoutNoPermissionCoverage.messageNoPermission.text = resources.getString(R.string.message_no_permission_coverage_map)

        binding.layoutLocationDisabled.locationDisabledTextView.text = resources.getString(R.string.message_location_disabled_coverage_map)

        // Starts with the background-permission panel and map image hidden. The image is clickable
        // but has no listener until the minimise button sets one.
        binding.backgroundLocationPermissionView.root.visibility = View.GONE

        binding.locationPermissionMapImage.apply {
            visibility = View.GONE
            isClickable = true
            setOnClickListener(null)
        }
    }

    fun onDismissButtonClicked() {
        coverageViewModel.sendEvent(CoverageEvent.DismissBackgroundPermissionDialogAction)
    }

    fun onIAmInButtonClicked() {
        coverageViewModel.sendEvent(CoverageEvent.RequestBackgroundPermissionAction)
    }

    /**
     * Hides the location-disabled layout and animates the map image and permission panel back to
     * zero translation, undoing the downward slides from minimising or hiding.
     */
    fun showBackgroundPermissionRequest(state: LocationPermissionState.BackgroundPermissionState) {
        hideLocationDisabledLayout()
        binding.locationPermissionMapImage.animate().translationY(0f)
        binding.backgroundLocationPermissionView.root.animate().translationY(0f)
    }

    fun onFilterOptionSelected(isChecked: Boolean, key: String, oldValue: Boolean) {
        coverageViewModel.onFilterOptionSelected(isChecked, key, oldValue)
    }

    /**
     * The map is stored first so moveMapToLocation and refreshTileOverlay can use it. Zoom, style
     * and UI settings are applied before the first camera move, and the overlay is added last,
     * once the map exists.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap

        val zoomConfig = filterStore.zoomConfig()

        zoomLevel = zoomConfig.zoom
        val minZoom = zoomConfig.minZoom
        val maxZoom = zoomConfig.maxZoom

        // The style is read from a raw JSON resource bundled with the app.
        val mapStyle = MapStyleOptions.loadRawResourceStyle(requireContext(), R.raw.map_style_json)

        try {
            googleMap.setMapStyle(mapStyle)
        } catch (e: RemoteException) {
            throw RuntimeRemoteException(e)
        }

        try {
            googleMap.setMinZoomPreference(minZoom)
        } catch (e: RemoteException) {
            throw RuntimeRemoteException(e)
        }

        try {
            googleMap.setMaxZoomPreference(maxZoom)
        } catch (e: RemoteException) {
            throw RuntimeRemoteException(e)
        }

        try {
            // The map's built-in my-location button is turned off; locateMeButton in this layout
            // asks the view model for a location instead.
            googleMap.uiSettings.isMyLocationButtonEnabled = false
        } catch (e: RemoteException) {
            throw RuntimeRemoteException(e)
        }

        try {
            googleMap.uiSettings.isMapToolbarEnabled = false
        } catch (e: RemoteException) {
            throw RuntimeRemoteException(e)
        }

        // The my-location layer is enabled only with location permission, because the Maps SDK
        // throws a SecurityException when it is enabled without permission.
        if (permissionStore.hasLocationPermission()) {
            try {
                googleMap.isMyLocationEnabled = true
            } catch (e: RemoteException) {
                throw RuntimeRemoteException(e)
            }
        }

        try {
            // This fragment is passed as the listener, so camera updates reach the query code in
            // onCameraIdle.
            googleMap.setOnCameraIdleListener(this)
        } catch (e: RemoteException) {
            throw RuntimeRemoteException(e)
        }

        //Move to the default location
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MapDefaults.DEFAULT_LOCATION, zoomLevel))
        refreshTileOverlay()
    }

    /**
     * Hands the system result to EasyPermissions, which calls back onPermissionsGranted or
     * onPermissionsDenied on this fragment.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }
}
