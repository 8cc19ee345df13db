/*
 * Runs each group of top-level helpers in app.network.util under Robolectric, mostly against the
 * framework's shadows. The groups cover telephony lookup tables, JSON accessors, EasyPermissions
 * wrappers, Koin accessors, coroutine entry points, system properties, HTTP method rules, app and
 * UI info, file and Bundle helpers, and the choice of subscription source. Each test sets
 * AppContext.context before it runs. Koin is stopped after each test, so a container started in
 * one test is gone in the next.
 */
package app.network.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.text.format.DateUtils
import android.telephony.TelephonyManager
import android.view.View
import app.sdk.api.SdkApi
import app.sdk.api.events.EventData
import app.sdk.api.events.EventHandler
import app.sdk.api.resolve.Resolver
import app.sdk.api.resolve.request.ResolveRequest
import app.sdk.data.device.network.CellNetworkGeneration
import app.sdk.data.device.network.CellNetworkSubGeneration
import app.sdk.data.device.network.RadioTechnology
import core.util.AppContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.error.MissingAndroidContextException
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.Options
import org.koin.core.error.DefinitionOverrideException
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSubscriptionManager
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.PermissionRequest
import sdk.collector.core.measurement.state.CollectionState
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DataUtilsTest {
    /**
     * Robolectric's Application for the current test, given to the helpers that need a Context.
     */
    private val app: android.app.Application = RuntimeEnvironment.getApplication()
    private val fine = Manifest.permission.ACCESS_FINE_LOCATION

    /**
     * The helpers under test read the context from AppContext, so it has to be set before each
     * test.
     */
    @Before
    fun setUp() {
        AppContext.context = app
    }

    /**
     * koinFunctions starts a global Koin instance; stopping it here keeps it from reaching later
     * tests.
     */
    @After
    fun tearDown() = stopKoin()

    /**
     * A real Activity, so EasyPermissions can route results to it. It records each callback as a
     * string, so the tests can check both their order and the permission lists they received.
     */
    class Receiver : Activity(), EasyPermissions.PermissionCallbacks {
        val calls = ArrayList<String>()
        override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) { calls += "granted$perms" }
        override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) { calls += "denied$perms" }
        @AfterPermissionGranted(7) fun after() { calls += "after" }
    }

    /**
     * The annotated method takes a parameter. onRequestPermissionsResult is expected to throw a
     * RuntimeException when it reaches such a method.
     */
    class BadReceiver { @AfterPermissionGranted(7) fun after(x: Int) {} }

    @Test
    fun networkTypeTables() {
        assertEquals("LTE", getNetworkTypeName(TelephonyManager.NETWORK_TYPE_LTE))
        // NR is expected to come back as the string "20" rather than as a name.
        assertEquals("20", getNetworkTypeName(TelephonyManager.NETWORK_TYPE_NR))
        assertEquals(RadioTechnology.WCDMA, getRadioTechnology(TelephonyManager.NETWORK_TYPE_HSPAP))
        assertEquals(CellNetworkGeneration.IWLAN, getNetworkGeneration(TelephonyManager.NETWORK_TYPE_IWLAN))
        assertEquals(CellNetworkGeneration.THREE_POINT5_G, getCellNetworkGeneration(TelephonyManager.NETWORK_TYPE_HSPAP))
        assertEquals(CellNetworkSubGeneration.UNKNOWN, getNetworkSubGeneration(TelephonyManager.NETWORK_TYPE_IWLAN))
        assertEquals(CellNetworkSubGeneration.TWO_G_P, getCellNetworkSubGeneration(TelephonyManager.NETWORK_TYPE_EDGE))
        val tm = app.getSystemService(TelephonyManager::class.java)
        shadowOf(tm).setSimOperatorName("A")
        shadowOf(tm).setNetworkOperatorName("B")
        // getNetworkName joins the SIM operator name and the network operator name with " | ".
        // When the SIM name is empty, only the network name is left.
        assertEquals("A | B", tm.getNetworkName())
        shadowOf(tm).setSimOperatorName("")
        assertEquals("B", tm.getNetworkName())
    }

    @Test
    fun jsonHelpers() {
        val o = JSONObject("""{"s":"x","l":5000000000,"d":1.5}""")
        assertEquals("x", o.getStringIfKeyPresent("s"))
        assertNull(o.getIntIfKeyPresent("missing"))
        // A whole number too large for an Int gives null from the float accessor, while the
        // decimal 1.5 gives 1.5f.
        assertNull(o.getFloatIfKeyPresent("l"))
        assertEquals(1.5f, o.getFloatIfKeyPresent("d"))
        o.putIfNotNull("n", null)
        assertFalse(o.has("n"))
        // After the round trip only the two strings are left; the integer 1 is gone.
        val array = listOf("a", 1, "b").toJsonArray()
        assertEquals(listOf("a", "b"), jsonArrayToList(array))
        // org.json accepts the unquoted words a and b as strings.
        assertEquals(listOf("a", "b"), JSONArray("[a,b]").toStringList())
    }

    @Test
    fun permissions() {
        // Robolectric grants nothing by default, so the check fails until grantPermissions is
        // called below. A null context is rejected with IllegalArgumentException.
        assertFalse(hasPermissions(app, fine))
        assertThrows(IllegalArgumentException::class.java) { hasPermissions(null, fine) }
        val activity = Robolectric.buildActivity(Receiver::class.java).setup().get()
        // While the permission is missing, the request goes to the activity, and the shadow
        // records the permissions asked for.
        requestPermissions(PermissionRequest.Builder(activity, 7, fine).build())
        assertEquals(fine, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        shadowOf(app).grantPermissions(fine)
        assertTrue(hasPermissions(app, fine))
        // Once the permission is granted, no dialog is shown. onPermissionsGranted runs first,
        // then the method marked with request code 7.
        requestPermissions(PermissionRequest.Builder(activity, 7, fine).build())
        assertEquals(listOf("granted[$fine]", "after"), activity.calls)

        activity.calls.clear()
        // The results are split by grant code: the fine location permission goes to
        // onPermissionsGranted and "p2" goes to onPermissionsDenied, in that order.
        onRequestPermissionsResult(7, arrayOf(fine, "p2"), intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED), activity)
        assertEquals(listOf("granted[$fine]", "denied[p2]"), activity.calls)
        assertThrows(RuntimeException::class.java) {
            onRequestPermissionsResult(7, arrayOf(fine), intArrayOf(PackageManager.PERMISSION_GRANTED), BadReceiver())
        }
    }

    @Test
    fun koinFunctions() {
        stopKoin()
        // After stopKoin there is no global container, so getKoin throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { app.getKoin() }
        val m = module {
            single<Context> { app }
            single(named("pkg")) { androidContext().packageName }
            single(named("app")) { androidApplication() }
        }
        startKoin { modules(m) }
        val koin = app.getKoin()
        assertEquals(app.packageName, koin.get<String>(named("pkg")))
        // androidContext() works because the module binds Context. androidApplication() fails with
        // MissingAndroidContextException, since no Application is bound.
        assertThrows(MissingAndroidContextException::class.java) { koin.get<android.app.Application>(named("app")) }
        // The qualified name is the class name, then "::", then the qualifier; with no qualifier
        // it is the class name alone.
        assertEquals("java.lang.String::pkg", getQualifiedName(String::class, named("pkg")))
        assertEquals("java.lang.String", getQualifiedName(String::class, null))

        // Builds a String single named "s"; the second Options flag decides whether it may
        // override an existing definition with the same key.
        fun bean(override: Boolean) = BeanDefinition(named("s"), String::class, null, { "" }, Kind.Single,
            emptyList(), Options(false, override))
        val set = HashSet<BeanDefinition<*>>()
        set.addDefinition(bean(false))
        val replacement = bean(true)
        // An overriding definition replaces the one already in the set, so the set still holds a
        // single entry and that entry is the replacement. A later non-overriding duplicate throws
        // DefinitionOverrideException.
        set.addDefinition(replacement)
        assertTrue(set.single() === replacement)
        assertThrows(DefinitionOverrideException::class.java) { set.addDefinition(bean(false)) }
    }

    @Test
    fun coroutineFunctions() = runBlocking {
        assertEquals(42, runWithContext(Dispatchers.Default) { 42 })
        var ran = false
        // It starts as an IOException, so the null check below proves the handler ran and got no
        // error on normal completion.
        var completed: Throwable? = IOException()
        val job = startAsync(CoroutineScope(Dispatchers.Default)) { ran = true }
        registerCompletionHandler(job) { completed = it }
        job.join()
        assertTrue(ran)
        assertNull(completed)
        var handled: Throwable? = null
        val error = IOException("x")
        handleCoroutineException(CoroutineExceptionHandler { _, e -> handled = e }, error)
        assertTrue(handled === error)
        var resumed: Result<String>? = null
        val completion = Continuation<String>(EmptyCoroutineContext) { resumed = it }
        // The block runs with "hi" as its receiver, and the completion is resumed with the result
        // "hi!".
        startCancellable<String, String>({ this + "!" }, "hi", completion)
        assertEquals("hi!", resumed!!.getOrNull())
        assertEquals("ok", startUndispatched(completion, "ok") { this })
        // A failed Result becomes its own Throwable instance, not a wrapper. recoverException also
        // returns the same instance here.
        assertTrue(toCompletionState(Result.failure<Int>(error)) === error)
        assertTrue(recoverException(completion, error) === error)
    }

    @Test
    fun systemProperties() {
        // An unset property gives back the default, 9.
        assertEquals(9L, systemProperty("base.absent", 9L))
        System.setProperty("base.p", "5")
        assertEquals(5, systemProperty("base.p", 1))
        // The value 5 passes with default 1 alone, but fails once 6 is passed as the third
        // argument. A value of 0, or text that is not a number, also ends in
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { systemProperty("base.p", 1L, 6L) }
        System.setProperty("base.p", "0")
        assertThrows(IllegalStateException::class.java) { systemProperty("base.p", 1L) }
        System.setProperty("base.p", "abc")
        assertThrows(IllegalStateException::class.java) { systemProperty("base.p", 1L) }
        // System properties are shared across the JVM, so the property is cleared before the next
        // test.
        System.clearProperty("base.p")
    }

    @Test
    fun httpHelpers() {
        // DELETE is expected to require a body. OPTIONS may carry a body without needing one, and
        // HEAD may not carry one at all.
        assertTrue(methodRequiresBody("DELETE"))
        assertFalse(methodRequiresBody("OPTIONS"))
        assertTrue(methodAllowsBody("OPTIONS"))
        assertFalse(methodAllowsBody("HEAD"))
        assertEquals("/a/b?x=1", pathWithQuery(HttpUrl.get("http://localhost/a/b?x=1")))
        // With no query string, only the path is returned, with no trailing "?".
        assertEquals("/a", pathWithQuery(HttpUrl.get("http://localhost/a")))
    }

    @Test
    fun appAndUiInfo() {
        assertEquals(34, app.targetSdkVersion())
        assertEquals(1L, app.appVersionCode())
        assertFalse(app.isRtlLayout())
        // Copying the configuration with an Arabic locale switches the layout direction to RTL, so
        // a context made from it reports RTL.
        val rtl = Configuration(app.resources.configuration).apply { setLayoutDirection(Locale("ar")) }
        assertTrue(app.createConfigurationContext(rtl).isRtlLayout())
        val sdk = object : SdkApi {}
        // isSdkEnabled follows the shared CollectionState: state 2 reads as enabled and state 0 as
        // disabled.
        CollectionState.getInstance().setState(2)
        assertTrue(sdk.isSdkEnabled(app))
        CollectionState.getInstance().setState(0)
        assertFalse(sdk.isSdkEnabled(app))
        // Two hours back, so the result is a relative string; it is compared with DateUtils called
        // with minute resolution, a one-week cut-off and abbreviated format.
        val t = System.currentTimeMillis() - 7200000
        assertEquals(DateUtils.getRelativeDateTimeString(app, t, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString(), getRelativeDateTime(t))
        val view = View(app)
        // The arguments are start, top, end and bottom, so start reads 1 and end reads 3.
        view.setPaddingCompat(1, 2, 3, 4)
        assertEquals(1, view.paddingStart)
        assertEquals(3, view.paddingEnd)
    }

    @Test
    fun miscHelpers() {
        // A 5 ms sleep gives at least 5.0, so the duration is in milliseconds.
        assertTrue(measureDuration { Thread.sleep(5) } >= 5.0)
        // The result is the simple name of the calling class.
        assertEquals("DataUtilsTest", getSimpleClassName())
        assertEquals(Integer.toHexString(System.identityHashCode(this)), identityHexString())
        val bundle = Bundle().apply { putInt("a", 1); putBundle("b", Bundle().apply { putInt("c", 2) }) }
        bundle.putEnumExtra("e", RadioTechnology.LTE)
        assertEquals("LTE", bundle.getString("e"))
        bundle.remove("e")
        // After "e" is removed, the output nests inner Bundles in braces: {a:1,b:{c:2}}.
        assertEquals("{a:1,b:{c:2}}", bundle.logToString())
        val resolver = object : Resolver {
            override fun resolve(request: ResolveRequest, first: List<*>, second: List<*>) = first + second
        }
        assertEquals(listOf(1, 2), resolve(resolver, ResolveRequest(), listOf(1), listOf(2)))
        var handled = false
        handleEvent(object : EventHandler {
            override fun handle(data: EventData, immediate: Boolean) { handled = !immediate }
        }, EventData())
        assertTrue(handled)
        val file = File.createTempFile("base", ".txt")
        // Leading spaces are skipped and only the first line is read, so the result is 42, not
        // 427.
        file.writeText("  42\n7")
        assertEquals(42L, readLongFromFile(file.path))
        file.writeText("x")
        // Content that is not a number, or a file that does not exist, gives -1 instead of an
        // exception.
        assertEquals(-1L, readFileAsLong(file.path))
        assertEquals(-1L, readLongFromFile(file.path + ".missing"))
        file.delete()
        // closeQuietly swallows the IOException, while closeSilently lets an IllegalStateException
        // through.
        closeQuietly(Closeable { throw IOException() })
        assertThrows(IllegalStateException::class.java) { closeSilently(Closeable { throw IllegalStateException() }) }
        // With the interrupt flag already set, sleepQuietly returns without waiting the full
        // second and leaves the flag set. Thread.interrupted then clears the flag, so it does not
        // reach later tests.
        Thread.currentThread().interrupt()
        sleepQuietly(1000)
        assertTrue(Thread.interrupted())
    }

    @Test
    fun subscriptionSourceChoice() {
        val source = SubscriptionSources.source
        assertTrue(source is MultiSimSubscriptionSource)
        val repository = source.getRepository(app)
        val info = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(3).setMcc("310").setMnc("260")
            .buildSubscriptionInfo()
        shadowOf(repository.subscriptionManager).setActiveSubscriptionInfos(info)
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(3)
        // Without READ_PHONE_STATE the repository lists no active subscriptions, even though the
        // shadow holds one.
        assertTrue(repository.activeSubscriptions.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Once the permission is granted, the active subscription is the default data one, id 3,
        // so MCC and MNC join to "310260".
        val active = source.getActiveSubscription(app, null)!!
        assertEquals("310260", active.mcc + active.mnc)
    }
}
