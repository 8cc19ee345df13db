/*
 * Robolectric tests of the coverage map screen and the app's dependency wiring. launch grants the
 * chosen permissions, builds MainActivity, advances the main looper two seconds and finds the
 * CoverageMapFragment. FakeMap stands in for the maps library, so tests can assert which GoogleMap
 * calls the fragment made. answerPermissions replies through the activity's own dispatch path, and
 * helpers poll the looper for asynchronous results. Other tests cover the Koin graph, SDK
 * switching and the fragment's listener classes. After each test, Koin and the stub server are
 * stopped and an empty configuration is applied.
 */
package app.main

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.animation.ValueAnimator
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import app.config.AppBootstrap
import app.di.CoverageTileProvider
import app.di.NetworkCoverageRepository
import app.filter.FilterStore
import app.permission.PermissionStore
import app.ui.filters.ActionClickListener
import app.ui.filters.AnimationEndShowFrame
import app.ui.filters.CoverageMapFragment
import app.ui.filters.HideLocationButtonListener
import app.ui.filters.HideOperatorFilterListener
import app.ui.filters.PermissionDismissClickListener
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.TileProvider
import com.google.android.gms.maps.model.VisibleRegion
import com.squareup.moshi.Moshi
import coverage.map.state.CoverageEvent
import coverage.map.state.LocationPermissionState
import sdk.collector.core.measurement.state.CollectionState
import java.lang.reflect.Proxy
import kotlin.reflect.KClass
import java.time.Duration
import meteor.test.and.grade.internet.connection.data.IdRange
import meteor.test.and.grade.internet.connection.data.Repository
import meteor.test.and.grade.internet.connection.data.SessionStore
import meteor.test.and.grade.internet.connection.shared.ResourceProvider
import meteor.test.and.grade.internet.connection.speed.R
import meteor.test.and.grade.internet.connection.speed.config.ConfigService
import meteor.test.and.grade.internet.connection.speed.core.session.repository.SessionRepositoryImpl
import meteor.test.and.grade.internet.connection.speed.features.common.location.LocationRepository
import meteor.test.and.grade.internet.connection.speed.features.common.mapper.NetworkTypeMapper
import meteor.test.and.grade.internet.connection.speed.features.coverage.data.FirestoreApiHelper
import meteor.test.and.grade.internet.connection.speed.features.coverage.data.NetworkCoverageUseCase
import meteor.test.and.grade.internet.connection.speed.features.coverage.data.NetworkTypeRequestMapper
import meteor.test.and.grade.internet.connection.speed.features.coverage.data.SelectedNetworkTypeMapper
import meteor.test.and.grade.internet.connection.speed.features.coverage.data.VersionProvider
import meteor.test.and.grade.internet.connection.speed.features.coverage.domain.CoverageStorage
import meteor.test.and.grade.internet.connection.speed.features.coverage.domain.CoverageStorageImpl
import meteor.test.and.grade.internet.connection.speed.features.coverage.domain.NetworkTypeProvider
import meteor.test.and.grade.internet.connection.speed.features.coverage.domain.NetworkTypeProviderImpl
import meteor.test.and.grade.internet.connection.speed.features.tracking.EventTracker
import meteor.test.and.grade.internet.connection.speed.network.NetworkTypeResponseMapper
import meteor.test.and.grade.internet.connection.speed.sdk.SdkConfig
import meteor.test.and.grade.internet.connection.speed.search.SdkSwitchManager
import meteor.test.and.grade.internet.connection.speed.search.binding
import meteor.test.and.grade.internet.connection.speed.settings.AppSettings
import meteor.test.and.grade.internet.connection.speed.storage.preferences.PreferencesStore
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
@Config(application = StubbedApplication::class)
class CoverageMapTest {
    /**
     * A getter, so each read fetches the Application Robolectric built for the current test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read goes through AppSettings.getInstance() again instead of caching one
     * preferences object.
     */
    private val prefs get() = AppSettings.getInstance().getPreferences()

    /** Stands in for the maps library's side of GoogleMap: records each call, answers with the camera and region. */
    private class FakeMap {
        // Every call on any of the proxies, in order, as method name and argument list; a call
        // without arguments records an empty list.
        val calls = mutableListOf<Pair<String, List<Any?>>>()
        // Returned for any method declared to return CameraPosition. Its target is the point
        // citiesOfTheVisibleArea later expects as the search adapter's target.
        var camera = CameraPosition(LatLng(52.52, 13.405), 6f, 0f, 0f)
        // Returned for any VisibleRegion query; the bounds span latitudes 47 to 55 and longitudes
        // 5 to 17.
        val region = VisibleRegion(LatLng(47.0, 5.0), LatLng(47.0, 17.0), LatLng(55.0, 5.0), LatLng(55.0, 17.0),
            LatLngBounds(LatLng(47.0, 5.0), LatLng(55.0, 17.0)))

        // Each call is logged, then answered by its declared return type. Interface types get a
        // further recording proxy; all other unlisted types, void included, get null.
        private fun proxy(type: Class<*>): Any = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, args ->
            calls.add(m.name to (args?.toList() ?: emptyList()))
            when (val r = m.returnType) {
                CameraPosition::class.java -> camera
                VisibleRegion::class.java -> region
                // A call returning IObjectWrapper hands back its own arguments, wrapped. A value
                // built by one proxied call and then passed to moveCamera therefore unwraps to
                // that call's argument list, and cameraTarget and the zoom check read items 0 and
                // 1 of it.
                IObjectWrapper::class.java -> ObjectWrapper.wrap(args!!.toList())
                // Primitive returns need non-null values, because the proxy cannot unbox null into
                // a boolean, int or float.
                java.lang.Boolean.TYPE -> true
                java.lang.Integer.TYPE -> 0
                java.lang.Float.TYPE -> 0f
                else -> if (r.isInterface) proxy(r) else null
            }
        }

        // The GoogleMap the tests hand to the fragment through onMapReady; every call on it
        // reaches the recording delegate.
        val map = GoogleMap(proxy(IGoogleMapDelegate::class.java) as IGoogleMapDelegate)

        init {
            // Runs as each FakeMap is built, handing that fake's recording proxy to
            // CameraUpdateFactory.zza. Calls on that proxy land in the same calls list as the
            // map's.
            CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate::class.java) as ICameraUpdateFactoryDelegate)
        }

        // Arguments of the most recent call with that name; throws NoSuchElementException if there
        // was none.
        fun last(name: String) = calls.last { it.first == name }.second
        fun count(name: String) = calls.count { it.first == name }
        // Target of the latest moveCamera, read from the wrapped argument list. Example: after the
        // search test picks its first suggestion, it is LatLng(48.1351, 11.582).
        fun cameraTarget() = (ObjectWrapper.unwrap(last("moveCamera")[0] as IObjectWrapper) as List<*>)[0] as LatLng
    }

    @Before
    fun setUp() {
        StubbedApplication.drain()
    }

    @After
    fun tearDown() {
        // Koin is stopped so the next test's application can start it afresh. Applying an empty
        // JSON object replaces any configuration a test applied, such as show_5g_filter.
        stopKoin()
        (app as StubbedApplication).server.stop()
        AppBootstrap.getInstance().apply(org.json.JSONObject())
    }

    /**
     * Runs only the main-looper tasks already due, without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Moves the main looper's clock forward 2 s, running every delayed task that falls due in that
     * span.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * Polls up to 400 times, 25 ms of real sleep apart (about 10 s), running due looper tasks
     * before each check. This lets work done on other threads post its results back. Fails the
     * test if the condition never holds.
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(400) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("condition not met")
    }

    /**
     * Permissions are granted before the activity exists, so the fragment sees them from its first
     * state. Grants and denials build up within a test, so earlier ones still apply.
     */
    private fun launch(vararg granted: String): CoverageMapFragment {
        shadowOf(app).grantPermissions(*granted)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        // first throws if no CoverageMapFragment is attached after settling.
        return activity.supportFragmentManager.fragments.first { it is CoverageMapFragment } as CoverageMapFragment
    }

    /**
     * Expects the fragment to have made a permission request already; lastRequestedPermission
     * gives the latest request made through the activity. Every requested permission is granted or
     * denied together, never a mix.
     */
    private fun answerPermissions(fragment: CoverageMapFragment, granted: Boolean) {
        val activity = fragment.requireActivity()
        val request = shadowOf(activity).lastRequestedPermission
        val perms = request.requestedPermissions
        if (granted) shadowOf(app).grantPermissions(*perms) else shadowOf(app).denyPermissions(*perms)
        // as the platform delivers it, ending the pending request
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.java, request.requestCode),
            ClassParameter.from(Intent::class.java, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(perms.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })))
        // Lets the fragment's reaction to the result, including delayed posts and animations,
        // finish before the caller asserts.
        settle()
    }

    /**
     * Filtering finishes asynchronously and publishes on the main looper, so the completion
     * callback sets done, which waitUntil polls. Names are read in adapter order.
     */
    private fun cityNames(fragment: CoverageMapFragment, query: String): List<String> {
        var done = false
        fragment.searchViewAdapter.filter.filter(query) { done = true }
        waitUntil { done }
        return (0 until fragment.searchViewAdapter.count).map { fragment.searchViewAdapter.getItem(it).name }
    }

    /**
     * Each call pops Robolectric's queue of started activities, so it returns only the actions
     * started since the previous call.
     */
    private fun startedActions() = generateSequence { shadowOf(app).nextStartedActivity }.map { it.action }.toList()

    /**
     * The same depth-first walk as AppStart's, except that blank texts are kept.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun opensOnTheCoverageMapWithStoredFilter() {
        // commit writes synchronously, so the stored filter is in place before the activity reads
        // it.
        app.getSharedPreferences("coverage_filter", Context.MODE_PRIVATE).edit().putString("operator", "Bluecell").putString("networkType", "4G").commit()
        val fragment = launch()
        // The map container must hold the library's SupportMapFragment; FakeMap then replaces only
        // the map it would deliver.
        assertTrue(fragment.childFragmentManager.findFragmentById(R.id.coverageMap) is com.google.android.gms.maps.SupportMapFragment)
        assertEquals("Bluecell", fragment.binding.operatorFilterCardView.operatorTextView.text.toString())
        assertEquals("4G", fragment.binding.operatorFilterCardView.networkTypeTextView.text.toString())
        val fake = FakeMap()
        // Delivers the recording map as the library would once it is ready; every assertion below
        // checks what onMapReady did to it.
        fragment.onMapReady(fake.map)
        assertEquals(1, fake.count("setMapStyle"))
        assertEquals(listOf(2f), fake.last("setMinZoomPreference"))
        assertEquals(listOf(18f), fake.last("setMaxZoomPreference"))
        assertEquals(listOf(false), fake.last("setMyLocationButtonEnabled"))
        // With no location permission, the camera is expected to start at 0,0 with zoom 12, the
        // two arguments wrapped in the camera update.
        assertEquals(LatLng(0.0, 0.0), fake.cameraTarget())
        assertEquals(12f, (ObjectWrapper.unwrap(fake.last("moveCamera")[0] as IObjectWrapper) as List<*>)[1])
        assertEquals(1, fake.count("addTileOverlay"))
        // launch() granted nothing, so the my-location layer must never be switched on.
        assertEquals(0, fake.count("setMyLocationEnabled"))
    }

    @Test
    fun tilesForTheChosenFilterComeFromTheServer() {
        val fragment = launch()
        val fake = FakeMap()
        fragment.onMapReady(fake.map)
        // The provider given to addTileOverlay is the one the map would ask for each tile.
        val provider = (fake.last("addTileOverlay")[0] as TileOverlayOptions).tileProvider!!
        // getTile runs directly on the test thread and is expected to bring a 256-pixel tile from
        // the stub server for these coordinates at zoom 12.
        val berlin = provider.getTile(2200, 1343, 12)!!
        assertEquals(256, berlin.width)
        // Bytes 1 to 3 of a PNG file are the ASCII letters PNG, following the signature's first
        // byte.
        assertEquals("PNG", String(berlin.data!!, 1, 3))
        // These coordinates are expected to come back as NO_TILE rather than an image.
        assertSame(TileProvider.NO_TILE, provider.getTile(0, 0, 12))
        // The same provider object now answers NO_TILE for the tile that had data, which shows it
        // reads the view model's filter on every call rather than once at creation.
        fragment.coverageViewModel.filterSettings.coverage3G = false
        fragment.coverageViewModel.filterSettings.coverage4G = false
        assertSame(TileProvider.NO_TILE, provider.getTile(2200, 1343, 12))
    }

    @Test
    fun citiesOfTheVisibleArea() {
        val fragment = launch()
        val fake = FakeMap()
        fragment.onMapReady(fake.map)
        // Disabled first, so that seeing it enabled again shows the lookup started by onCameraIdle
        // has finished.
        fragment.binding.locationSearchButton.isEnabled = false
        // Called directly, as the map would call it once the camera stops; FakeMap answers the
        // camera and region queries it makes.
        fragment.onCameraIdle()
        waitUntil { fragment.binding.locationSearchButton.isEnabled }
        assertEquals(LatLng(52.52, 13.405), fragment.searchViewAdapter.targetLocation)
        // An empty query lists every city the adapter holds, in adapter order.
        val names = cityNames(fragment, "")
        assertEquals("Berlin", names.first())
        assertTrue("Hamburg" in names && "Vienna" in names)
    }

    @Test
    fun filterByOperatorAndNetworkType() {
        // Applied before launch so the filter dialog is built with 5G hidden; tearDown applies an
        // empty configuration afterwards.
        AppBootstrap.getInstance().apply(org.json.JSONObject("""{"settings":{"show_5g_filter":false}}"""))
        val fragment = launch(ACCESS_FINE_LOCATION)
        val vm = fragment.coverageViewModel
        // Operators load asynchronously; the dialog is opened only once all four entries,
        // including All operators, are in.
        waitUntil { vm.operators.size == 4 }
        // With fine location granted, this tap opens the filter dialog. In the
        // foreground-permission test the same tap without a grant leads to a permission request.
        fragment.binding.operatorFilterCardView.operatorContainer.performClick()
        settle()
        val dialog = fragment.networkFilterDialogBinding!!
        assertTrue(fragment.filtersDialog.isShowing)
        // One radio button per operator, in the order the view model lists them; the All operators
        // entry starts checked.
        val buttons = (0 until dialog.networkRadioGroup.childCount).map { dialog.networkRadioGroup.getChildAt(it) as RadioButton }
        assertEquals(listOf("All operators", "Northwind Mobile", "Bluecell", "Orbit Telecom"), buttons.map { it.text.toString() })
        assertTrue(buttons[0].isChecked)
        assertEquals(View.GONE, dialog.checkBox5g.visibility)
        // Picking the third button must both update the card and store index 2 under network in
        // the coverage_filter preferences.
        buttons[2].performClick()
        idle()
        assertEquals("Bluecell", fragment.binding.operatorFilterCardView.operatorTextView.text.toString())
        assertEquals(2, app.getSharedPreferences("coverage_filter", Context.MODE_PRIVATE).getInt("network", 0))
        dialog.checkBox2g.performClick()
        idle()
        assertEquals("4G", fragment.binding.operatorFilterCardView.networkTypeTextView.text.toString())
        // This click is expected to show a warning toast and still store coverage4G as false, so
        // the warning does not stop the preference being written.
        dialog.checkBox4g.performClick()
        idle()
        assertEquals("Select at least one network type", ShadowToast.getTextOfLatestToast())
        assertFalse(app.getSharedPreferences("coverage_filter", Context.MODE_PRIVATE).getBoolean("coverage4G", true))
        // 5G is offered only when the remote configuration enables it
        AppBootstrap.getInstance().apply(org.json.JSONObject("""{"settings":{"show_5g_filter":true}}"""))
        // Reopening without a relaunch is expected to reflect the newly applied setting.
        fragment.binding.operatorFilterCardView.operatorContainer.performClick()
        settle()
        assertEquals(View.VISIBLE, fragment.networkFilterDialogBinding!!.checkBox5g.visibility)
    }

    @Test
    fun searchACityAndJumpToIt() {
        val fragment = launch()
        val fake = FakeMap()
        fragment.onMapReady(fake.map)
        val search = fragment.binding.locationSearchView
        // The search button reveals the search view; cities may still be loading, hence the wait
        // for a non-empty list.
        fragment.binding.locationSearchButton.performClick()
        settle()
        assertEquals(View.VISIBLE, search.visibility)
        waitUntil { cityNames(fragment, "").isNotEmpty() }
        val input = search.binding.searchInput
        // Typing shows the clear button; clearing empties the input and hides the button as
        // INVISIBLE, not GONE.
        input.setText("mun")
        assertEquals(View.VISIBLE, search.binding.clearButton.visibility)
        search.binding.clearButton.performClick()
        assertEquals("", input.text.toString())
        assertEquals(View.INVISIBLE, search.binding.clearButton.visibility)
        input.setText("mun")
        // Filtering by the typed text is expected to leave exactly one city.
        assertEquals(listOf("Munich"), cityNames(fragment, "mun"))
        val keyboard = app.getSystemService(InputMethodManager::class.java)
        // The keyboard is shown first, so the done action can be seen to hide it.
        keyboard.showSoftInput(input, 0)
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
        // Simulates tapping the first suggestion: a throwaway ListView holding the adapter serves
        // as the parent, with a null view and zero id.
        input.onItemClickListener.onItemClick(ListView(fragment.requireContext()).apply { adapter = fragment.searchViewAdapter }, null, 0, 0)
        settle()
        // Picking a city must move the camera to it, close the search view and bring the search
        // button back.
        assertEquals(LatLng(48.1351, 11.582), fake.cameraTarget())
        assertEquals(View.GONE, search.visibility)
        assertEquals(View.VISIBLE, fragment.binding.locationSearchButton.visibility)
    }

    @Test
    fun centreOnMyLocation() {
        val fragment = launch(ACCESS_FINE_LOCATION)
        val fake = FakeMap()
        fragment.onMapReady(fake.map)
        // Fine location is granted, so onMapReady switches the my-location layer on.
        assertEquals(listOf(true), fake.last("setMyLocationEnabled"))
        // A first fix arrives before locate me is tapped. The move count is taken after it, so
        // only the tap's effect is measured.
        fragment.coverageViewModel.onLocationUpdate(Location(LocationManager.GPS_PROVIDER).apply { latitude = 10.0; longitude = 20.0 })
        settle()
        val moves = fake.count("moveCamera")
        // After the tap, the next fix must move the camera exactly once, to that fix, and be
        // stored in the filter state.
        fragment.binding.locateMeButton.performClick()
        fragment.coverageViewModel.onLocationUpdate(Location(LocationManager.GPS_PROVIDER).apply { latitude = 50.0; longitude = 8.0 })
        settle()
        assertEquals(moves + 1, fake.count("moveCamera"))
        assertEquals(LatLng(50.0, 8.0), fake.cameraTarget())
        assertEquals(50.0, fragment.coverageViewModel.filterState.location!!.latitude, 0.0)
    }

    @Test
    fun foregroundPermissionGrantedOrDenied() {
        // Launched without grants, so the operator card tap makes a permission request that
        // answerPermissions then answers.
        var fragment = launch()
        fragment.binding.operatorFilterCardView.operatorContainer.performClick()
        settle()
        answerPermissions(fragment, granted = true)
        // Granting foreground location moves the state on to asking for background access and
        // shows that panel.
        assertEquals(LocationPermissionState.BackgroundPermissionState, fragment.coverageViewModel.filterState.permissionState)
        assertEquals(View.VISIBLE, fragment.binding.backgroundLocationPermissionView.root.visibility)
        // Denied explicitly because the grant from the first round would otherwise still apply to
        // the relaunch.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        fragment = launch()
        fragment.binding.operatorFilterCardView.operatorContainer.performClick()
        settle()
        answerPermissions(fragment, granted = false)
        // A denial is expected to stop auto refresh and show the location-disabled layout; a later
        // grant through the same card hides it again.
        assertFalse(fragment.coverageViewModel.autoRefresh)
        assertEquals(View.VISIBLE, fragment.binding.layoutLocationDisabled.root.visibility)
        fragment.binding.operatorFilterCardView.operatorContainer.performClick()
        settle()
        answerPermissions(fragment, granted = true)
        assertEquals(View.GONE, fragment.binding.layoutLocationDisabled.root.visibility)
    }

    @Test
    fun backgroundPermissionDialogGrantAndDenials() {
        var fragment = launch(ACCESS_FINE_LOCATION)
        // Learn how opens a dialog about allowing location all the time; dismissing it closes the
        // dialog without a request.
        fragment.binding.backgroundLocationPermissionView.learnHowButton.performClick()
        settle()
        var dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val message = dialog.findViewById<TextView>(R.id.messageBackgroundLocation).text
        assertTrue(message.toString().startsWith("Allow location all the time"))
        dialog.findViewById<View>(R.id.dismissButton).performClick()
        settle()
        assertFalse(dialog.isShowing)
        fragment.binding.backgroundLocationPermissionView.learnHowButton.performClick()
        settle()
        // The accept button closes the dialog and makes the background request that
        // answerPermissions grants, after which the screen shows a thank-you text.
        dialog.findViewById<View>(R.id.iAmInButton).performClick()
        settle()
        assertFalse(dialog.isShowing)
        answerPermissions(fragment, granted = true)
        assertTrue("Thank you!" in texts(fragment.requireActivity().window.decorView))
        // permanent denial (no rationale to show) opens the app's settings page
        shadowOf(app).denyPermissions(ACCESS_BACKGROUND_LOCATION)
        fragment = launch()
        fragment.binding.backgroundLocationPermissionView.learnHowButton.performClick()
        settle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.iAmInButton).performClick()
        settle()
        answerPermissions(fragment, granted = false)
        // startedActions empties the queue here, so the check after the next denial sees only
        // activities started since.
        assertTrue(Settings.ACTION_APPLICATION_DETAILS_SETTINGS in startedActions())
        // an ordinary denial only redraws the panels
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_BACKGROUND_LOCATION, true)
        // Same fragment as before; only the rationale flag differs, and it alone changes the
        // outcome.
        fragment.binding.backgroundLocationPermissionView.learnHowButton.performClick()
        settle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.iAmInButton).performClick()
        settle()
        answerPermissions(fragment, granted = false)
        assertFalse(Settings.ACTION_APPLICATION_DETAILS_SETTINGS in startedActions())
        assertEquals(View.VISIBLE, fragment.binding.backgroundLocationPermissionView.root.visibility)
    }

    @Test
    fun minimiseTheBackgroundPanel() {
        // Fine location only, so the background panel is showing and has a laid-out height.
        val fragment = launch(ACCESS_FINE_LOCATION)
        val b = fragment.binding
        val views = listOf(b.backgroundLocationPermissionView.root, b.locationPermissionMapImage, b.coverageMapLegend.root,
            b.locateMeButton, b.locationSearchButton)
        val height = b.backgroundLocationPermissionView.root.height.toFloat()
        assertTrue(height > 0)
        val before = views.map { it.translationY }
        b.backgroundLocationPermissionView.minimiseButton.performClick()
        settle()
        // Each of the five views must slide down by exactly the panel's height; a panel of 300
        // pixels turns translationY 0 into 300.
        assertEquals(before.map { it + height }, views.map { it.translationY })
    }

    @Test
    fun closeTheNoPermissionBanner() {
        // Both location permissions are granted, yet the banner is expected to show until it is
        // closed.
        val fragment = launch(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        val banner = fragment.binding.layoutNoPermissionCoverage
        assertEquals(View.VISIBLE, banner.root.visibility)
        assertEquals("Allow location access to see coverage near you.", banner.messageNoPermission.text.toString())
        banner.btCloseMessageNoPermission.performClick()
        settle()
        assertEquals(View.GONE, banner.root.visibility)
        // No map was delivered and onCameraIdle was not called, yet the adapter is expected to
        // fill with more than six cities.
        waitUntil { cityNames(fragment, "").size > 6 }
    }

    /** A hosted map that records each request for it. */
    class RecordingMap : SupportMapFragment() {
        /**
         * Records the callback but never calls it, so the map becomes ready only when the test
         * invokes a recorded callback.
         */
        override fun getMapAsync(callback: OnMapReadyCallback) {
            requests.add(callback)
        }

        companion object {
            /**
             * One list shared by every instance and test, hence the clear at the start of
             * viewRecreatedFromTheBackStack.
             */
            val requests = mutableListOf<OnMapReadyCallback>()
        }
    }

    @Test
    fun viewRecreatedFromTheBackStack() {
        val requests = RecordingMap.requests.apply { clear() }
        // Built but not yet created, so the fragment factory is in place before any fragment is
        // instantiated.
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        controller.get().supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            // Substitutes RecordingMap for the SupportMapFragment the layout asks for; every other
            // class is built as usual.
            override fun instantiate(loader: ClassLoader, name: String): Fragment =
                if (name == SupportMapFragment::class.java.name) RecordingMap() else super.instantiate(loader, name)
        }
        val fm = controller.setup().get().supportFragmentManager
        settle()
        val fragment = fm.fragments.first { it is CoverageMapFragment } as CoverageMapFragment
        val operators = listOf("All operators", "Northwind Mobile", "Bluecell", "Orbit Telecom")
        // Waits for the exact operator names, in order, before simulating map readiness.
        waitUntil { fragment.coverageViewModel.operators.map { it.name } == operators }
        // single fails if the first view asked for a map more than once.
        requests.single().onMapReady(FakeMap().map)
        // Detaching destroys the fragment's view and attaching builds a new one, while the
        // fragment and its view model stay.
        fm.beginTransaction().detach(fragment).commitNow()
        fm.beginTransaction().attach(fragment).commitNow()
        settle()
        // the new view asks for its own map, and the operators are listed once
        assertEquals(2, requests.size)
        waitUntil { fragment.coverageViewModel.operators.map { it.name } == operators }
    }

    @Test
    fun permissionStatesDriveThePanels() {
        var fragment = launch()
        // No grants: LocationDeniedState with the background panel hidden.
        assertEquals(LocationPermissionState.LocationDeniedState, fragment.coverageViewModel.currentPermissionState())
        assertEquals(View.GONE, fragment.binding.backgroundLocationPermissionView.root.visibility)
        fragment = launch(ACCESS_FINE_LOCATION)
        assertEquals(LocationPermissionState.BackgroundPermissionState, fragment.coverageViewModel.currentPermissionState())
        assertEquals(View.VISIBLE, fragment.binding.locationPermissionMapImage.visibility)
        // Grants build up within the test, so this launch has both fine and background location.
        fragment = launch(ACCESS_BACKGROUND_LOCATION)
        assertEquals(LocationPermissionState.LocationPermissionGrantedState, fragment.coverageViewModel.currentPermissionState())
        assertEquals(View.GONE, fragment.binding.layoutLocationDisabled.root.visibility)
        assertEquals(View.GONE, fragment.binding.backgroundLocationPermissionView.root.visibility)
        // before API 29 foreground location is all there is
        shadowOf(app).denyPermissions(ACCESS_BACKGROUND_LOCATION)
        // SDK_INT is set to API 28 by reflection and put back in finally, so later code in the
        // same JVM sees the real level.
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            // With fine location still granted and background denied, API 28 must report full
            // grant.
            assertEquals(LocationPermissionState.LocationPermissionGrantedState, fragment.coverageViewModel.currentPermissionState())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun dependencyGraphResolvesEveryBinding() {
        // The Koin context the application started; tearDown stops it.
        val koin = GlobalContext.get()
        // Each listed class must resolve to exactly that class, since javaClass is compared with
        // equality rather than by subtype.
        listOf(IdRange::class, AppSettings::class, PreferencesStore::class, ConfigService::class, ActivityManager::class,
            SdkSwitchManager::class, Moshi::class, OkHttpClient::class, VersionProvider::class, FirestoreApiHelper::class,
            NetworkCoverageRepository::class, NetworkCoverageUseCase::class, CoverageTileProvider::class,
            NetworkTypeResponseMapper::class, ResourceProvider::class, EventTracker::class, PermissionStore::class,
            FilterStore::class).forEach {
            // The unchecked cast lets one loop look up every type; the two null arguments mean no
            // qualifier and no parameters.
            assertEquals(it.java, koin.get<Any>(it as KClass<Any>, null, null).javaClass)
        }
        // These interfaces must resolve to the named implementation classes.
        assertEquals(Repository::class.java, koin.get<SessionStore>().javaClass)
        assertEquals(SessionRepositoryImpl::class.java, koin.get<LocationRepository>().javaClass)
        assertEquals(CoverageStorageImpl::class.java, koin.get<CoverageStorage>().javaClass)
        assertEquals(NetworkTypeProviderImpl::class.java, koin.get<NetworkTypeProvider>().javaClass)
        // Only checks that a SettingsClient can be resolved; its class is not compared.
        koin.get<SettingsClient>()
        // The two NetworkTypeMapper bindings differ only by qualifier name, and each must give its
        // own mapper class.
        assertTrue(koin.get<NetworkTypeMapper>(named("selected-network-type-mapper")) is SelectedNetworkTypeMapper)
        assertTrue(koin.get<NetworkTypeMapper>(named("network-type-request-mapper")) is NetworkTypeRequestMapper)
        assertEquals("3.78.0", koin.get<SdkConfig>(named("OLD_SDK")).getVersion())
    }

    @Test
    fun sdkSwitchFollowsTheSetting() {
        val koin = GlobalContext.get()
        val switch = koin.get<SdkSwitchManager>()
        // With default settings, the newer SDK is current and the version provider reports the
        // same version.
        assertEquals("4.0.25", switch.currentSdk().getVersion())
        assertEquals("4.0.25", koin.get<VersionProvider>().sdkVersion)
        assertTrue(prefs.getBoolean("sdk_new_enabled", false))
        // The same switch object reports a different SDK after the preference changes, so it reads
        // the setting on every call.
        prefs.edit().putBoolean("use_new_sdk", false).commit()
        assertEquals("3.78.0", switch.currentSdk().getVersion())
        // Agreeing must set the consent flag and enable the SDK that is now current.
        switch.agreeToDataCollection()
        assertTrue(prefs.getBoolean("pref_has_user_agreed_to_collect_data", false))
        assertTrue(prefs.getBoolean("sdk_old_enabled", false))
        StubbedApplication.drain()
        assertEquals(1, CollectionState.getInstance().state) // the served config's collection_state
        val pkg = app.packageName
        // Fakes a running process named after the package with the :sdk_new suffix and pid 4321,
        // giving killOtherSdkProcess a target.
        shadowOf(koin.get<ActivityManager>()).setProcesses(listOf(ActivityManager.RunningAppProcessInfo("$pkg:sdk_new", 4321, arrayOf(pkg))))
        switch.killOtherSdkProcess()
        // The flag is cleared at once, but the kill is delayed: it has not happened after idle,
        // only after two seconds of looper time.
        assertFalse(prefs.getBoolean("sdk_new_enabled", true))
        idle()
        assertFalse(ShadowProcess.wasKilled(4321))
        settle()
        assertTrue(ShadowProcess.wasKilled(4321))
    }

    @Test
    fun redrawTilesOnDemand() {
        val fragment = launch()
        val fake = FakeMap()
        fragment.onMapReady(fake.map)
        // clearMap must clear the map once. refreshTileOverlay must then add a second overlay
        // after the one from onMapReady, without fade-in and with the very tile provider instance
        // Koin holds.
        fragment.clearMap()
        assertEquals(1, fake.count("clear"))
        fragment.refreshTileOverlay()
        assertEquals(2, fake.count("addTileOverlay"))
        val options = fake.last("addTileOverlay")[0] as TileOverlayOptions
        assertFalse(options.fadeIn)
        assertSame(GlobalContext.get().get<CoverageTileProvider>(), options.tileProvider)
    }

    @Test
    fun filtersPanelListener() {
        val fragment = launch()
        val vm = fragment.coverageViewModel
        // Driven directly with a null view. Action 0 must post DismissFiltersAction; action 1
        // opens the panel on the first click and closes it on the second, and by then the app
        // settings page has been started.
        ActionClickListener(0, fragment).onClick(null)
        assertEquals(CoverageEvent.DismissFiltersAction, vm.viewActions.value)
        ActionClickListener(1, fragment).onClick(null)
        assertTrue(vm.filtersVisible)
        assertEquals(CoverageEvent.OpenEvent, vm.viewActions.value)
        ActionClickListener(1, fragment).onClick(null)
        assertEquals(CoverageEvent.CloseEvent, vm.viewActions.value)
        assertTrue(Settings.ACTION_APPLICATION_DETAILS_SETTINGS in startedActions())
    }

    @Test
    fun viewListeners() {
        val fragment = launch(ACCESS_FINE_LOCATION)
        val b = fragment.binding
        // Each animation listener gets a bare ValueAnimator, as if its animation had just ended,
        // and its effect on one view is checked.
        b.frameContainer.visibility = View.GONE
        AnimationEndShowFrame(fragment).onAnimationEnd(ValueAnimator())
        assertEquals(View.VISIBLE, b.frameContainer.visibility)
        HideLocationButtonListener(fragment).onAnimationEnd(ValueAnimator())
        assertEquals(View.GONE, b.locationSearchButton.visibility)
        HideOperatorFilterListener(fragment).onAnimationEnd(ValueAnimator())
        assertEquals(View.GONE, b.operatorFilterCardView.operatorContainer.visibility)
        // A placeholder listener, so the later check shows that PermissionDismissClickListener
        // removes it.
        b.locationPermissionMapImage.setOnClickListener {}
        val before = b.locateMeButton.translationY
        PermissionDismissClickListener(fragment).onClick(null)
        settle()
        assertFalse(b.locationPermissionMapImage.hasOnClickListeners())
        // Dismissal must move locate me up by the background panel's height, the opposite
        // direction to minimising.
        assertEquals(before - b.backgroundLocationPermissionView.root.height, b.locateMeButton.translationY)
        waitUntil { fragment.coverageViewModel.operators.size == 4 }
        b.operatorFilterCardView.operatorContainer.performClick()
        settle()
        // Closing the dialog must hide it and also clear the fragment's reference to its binding.
        fragment.networkFilterDialogBinding!!.closeIcon.performClick()
        assertFalse(fragment.filtersDialog.isShowing)
        assertNull(fragment.networkFilterDialogBinding)
    }
}
