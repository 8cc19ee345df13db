/*
 * Top-level helpers for Koin container lookups, telephony network classification, JSON, Bundle and
 * ContentValues conversion, SQLite schema strings, HTTP method rules, runtime permissions, file
 * reading, clocks, system properties and coroutine starting. Most functions are stateless and
 * independent. columnDefinitions and alterTableStatements both rely on sqlColumnType for column
 * types. requestPermissions checks hasPermissions and, when everything is already granted, feeds a
 * synthetic all-granted result into onRequestPermissionsResult, which invokes
 * @AfterPermissionGranted methods by reflection. The only shared state is SubscriptionSources,
 * which is built once on first access.
 */
@file:JvmName("DataUtils")
package app.network.util

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.ComponentCallbacks
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.text.format.DateUtils
import android.view.View

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.startCoroutine
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import androidx.core.content.ContextCompat
import okhttp3.HttpUrl
import pub.devrel.easypermissions.AfterPermissionGranted

import java.io.BufferedReader
import java.io.Closeable
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.InvocationTargetException
import java.sql.Time
import java.util.concurrent.TimeUnit

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.reflect.KClass
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineExceptionHandler

import app.sdk.core.settings.SettingsFlags
import app.sdk.api.SdkApi
import app.sdk.api.events.EventData
import app.sdk.api.events.EventHandler
import app.sdk.api.resolve.Resolver
import app.sdk.api.resolve.request.ResolveRequest
import app.telephony.api.SdkVersion
import app.sdk.core.SdkProvider
import app.sdk.data.device.network.CellNetworkGeneration as NetworkGeneration
import app.sdk.data.device.network.CellNetworkSubGeneration as NetworkSubGeneration
import app.sdk.data.common.api.SdkCore
import app.sdk.data.device.info.ColumnType
import app.telephony.api.model.SubscriptionRepository
import app.telephony.api.model.SubscriptionProvider
import app.sdk.data.common.api.field.FieldDescriptor
import app.sdk.data.device.network.CellNetworkGeneration
import app.sdk.data.device.network.CellNetworkSubGeneration
import app.sdk.data.device.network.RadioTechnology
import core.util.AppContext

import meteor.test.and.grade.internet.connection.speed.Application
import meteor.test.and.grade.internet.connection.speed.R

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.error.DefinitionOverrideException
import org.koin.android.error.MissingAndroidContextException
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.context.GlobalContext
import org.koin.core.definition.BeanDefinition
import org.koin.core.module.Module
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.StringQualifier
import org.koin.core.scope.Scope
import org.koin.ext.getFullName
import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.PermissionRequest

/**
 * Looks up Context in this Koin scope with no qualifier and no parameters. Any exception from the
 * lookup is replaced by MissingAndroidContextException, so the original cause is not kept.
 */
fun Scope.androidContext(): Context =
    try {
        get(Context::class, null, null)
    } catch (e: Exception) {
        throw MissingAndroidContextException("Can't resolve Context instance. Please use androidContext() function in your KoinApplication configuration.")
    }

/**
 * Same lookup as androidContext but for the Application type, with the same replacement of any
 * lookup failure.
 */
fun Scope.androidApplication(): android.app.Application =
    try {
        get(android.app.Application::class, null, null)
    } catch (e: Exception) {
        throw MissingAndroidContextException("Can't resolve Application instance. Please use androidContext() function in your KoinApplication configuration.")
    }

fun ComponentCallbacks.getKoin(): Koin {
    // Components that implement KoinComponent use their own container. All others use the global one,
    // which throws if no KoinApplication has been started.
    return if (this is KoinComponent) {
        this.getKoin()
    } else {
        GlobalContext.getOrNull() ?: throw IllegalStateException("KoinApplication has not been started")
    }
}

/**
 * Duplicate detection depends on BeanDefinition equality. Example: adding a definition equal to
 * one already in the set throws when override is false. When override is true, the old entry is
 * swapped for the new one and the set size stays the same.
 */
fun HashSet<BeanDefinition<*>>.addDefinition(bean: BeanDefinition<*>) {
    val added = add(bean)
    // HashSet.add returns false for an equal definition. Without bean.options.override set, a duplicate is an
    // error.
    if (!added && !bean.options.override) {
        throw DefinitionOverrideException("Definition '$bean' try to override existing definition. Please use override option to fix it")
    }
    if (!added && bean.options.override) {
        // overriding is allowed: replace the existing definition
        remove(bean)
        add(bean)
    }
}

/**
 * Creates the Module with the given flags and runs the declaration block with the module as
 * receiver, so every definition declared in the block registers into it before it is returned.
 */
fun module(createdAtStart: Boolean = false, override: Boolean = false, moduleDeclaration: Module.() -> Unit): Module {
    val module = Module(createdAtStart, override)
    moduleDeclaration(module)
    return module
}

fun named(name: String): StringQualifier {
    return StringQualifier(name)
}

/**
 * Example: a class whose full name is a.B with qualifier value "x" gives "a.B::x". With no
 * qualifier, or a qualifier whose value is null, the result is just "a.B".
 */
fun getQualifiedName(clazz: KClass<*>, qualifier: Qualifier?): String = if (qualifier?.value != null) {
    "${clazz.getFullName()}::${qualifier.value}"
} else {
    clazz.getFullName()
}

/**
 * Forwards to the resolver and passes empty lists for any argument list the caller omits.
 */
fun resolve(
    resolver: Resolver,
    request: ResolveRequest,
    first: List<*> = emptyList<Any>(),
    second: List<*> = emptyList<Any>()
): List<*> {
    return resolver.resolve(request, first, second)
}

/**
 * Uses the monotonic time source, so wall-clock changes during the call do not skew the result.
 * The elapsed time is returned as fractional milliseconds, for example 1.5. If code throws, the
 * exception propagates and no duration is returned.
 */
@OptIn(ExperimentalTime::class)
fun measureDuration(code: () -> Unit): Double {
    val mark = TimeSource.Monotonic.markNow()
    code()
    return mark.elapsedNow().toDouble(DurationUnit.MILLISECONDS)
}

/**
 * Uses the Java simple name, which is empty for anonymous classes.
 */
fun Any.getSimpleClassName(): String = this::class.java.simpleName

/**
 * Based on the identity hash, so it ignores any overridden hashCode and is the same hex value for
 * the object's lifetime.
 */
fun Any.identityHexString(): String = Integer.toHexString(System.identityHashCode(this))

/**
 * Examples: SIM "A" with network "B" gives "A | B". Both "A" gives "A". If only one name is
 * non-blank, that one is returned. If both are null or blank, the result is "".
 */
fun TelephonyManager.getNetworkName(): String {
    if (!networkOperatorName.isNullOrBlank() && !simOperatorName.isNullOrBlank()) {
        if (networkOperatorName != simOperatorName) {
            return "$simOperatorName | $networkOperatorName"
        }
        return networkOperatorName
    }
    return when {
        !simOperatorName.isNullOrBlank() -> simOperatorName
        !networkOperatorName.isNullOrBlank() -> networkOperatorName
        else -> ""
    }
}

/**
 * Any unmapped value is returned as its decimal text, for example 42 becomes "42".
 */
fun getNetworkTypeName(type: Int): String {
    return when (type) {
        0 -> "unknown"
        1 -> "GPRS"
        2 -> "EDGE"
        3 -> "UMTS"
        4 -> "CDMA"
        5 -> "EVDO 0"
        6 -> "EVDO A"
        7 -> "1xRTT"
        8 -> "HSDPA"
        9 -> "HSUPA"
        10 -> "HSPA"
        11 -> "iDEN"
        12 -> "EVDO B"
        13 -> "LTE"
        14 -> "eHRPD"
        15 -> "HSPAP"
        16 -> "GSM"
        17 -> "TD SCDMA"
        18 -> "IWLAN"
        else -> "$type"
    }
}

/**
 * Several codes share one technology: 1, 2, 7, 11 and 14 give GSM, and 3, 8, 9, 10 and 15 give
 * WCDMA. Codes 16 to 18 are named in getNetworkTypeName but reach the else branch here and give
 * UNKNOWN.
 */
fun getRadioTechnology(type: Int): RadioTechnology {
    return when (type) {
        0 -> RadioTechnology.UNKNOWN
        1 -> RadioTechnology.GSM
        2 -> RadioTechnology.GSM
        3 -> RadioTechnology.WCDMA
        4 -> RadioTechnology.CDMA
        5 -> RadioTechnology.EVDO
        6 -> RadioTechnology.EVDO
        7 -> RadioTechnology.GSM
        8 -> RadioTechnology.WCDMA
        9 -> RadioTechnology.WCDMA
        10 -> RadioTechnology.WCDMA
        11 -> RadioTechnology.GSM
        12 -> RadioTechnology.EVDO
        13 -> RadioTechnology.LTE
        14 -> RadioTechnology.GSM
        15 -> RadioTechnology.WCDMA
        else -> RadioTechnology.UNKNOWN
    }
}

/**
 * Code 18 is tested first and returns IWLAN. Every other code goes through the table, where
 * unlisted values give UNKNOWN. Example: 15 gives THREE_POINT5_G, while 16 gives UNKNOWN.
 */
fun getNetworkGeneration(type: Int): NetworkGeneration {
    if (type != 18) {
        return when (type) {
            0 -> NetworkGeneration.UNKNOWN
            1 -> NetworkGeneration.TWO_G
            2 -> NetworkGeneration.TWO_G
            3 -> NetworkGeneration.THREE_G
            4 -> NetworkGeneration.TWO_G
            5 -> NetworkGeneration.THREE_G
            6 -> NetworkGeneration.THREE_G
            7 -> NetworkGeneration.TWO_G
            8 -> NetworkGeneration.THREE_G
            9 -> NetworkGeneration.THREE_G
            10 -> NetworkGeneration.THREE_G
            11 -> NetworkGeneration.TWO_G
            12 -> NetworkGeneration.THREE_G
            13 -> NetworkGeneration.FOUR_G
            14 -> NetworkGeneration.THREE_G
            15 -> NetworkGeneration.THREE_POINT5_G
            else -> NetworkGeneration.UNKNOWN
        }
    }
    return NetworkGeneration.IWLAN
}

/**
 * NetworkGeneration is an import alias of this same enum, so this table and the one in
 * getNetworkGeneration give equal results for every code. Keep the two tables in step when editing
 * either one.
 */
fun getCellNetworkGeneration(type: Int): CellNetworkGeneration {
    if (type != 18) {
        return when (type) {
            0 -> CellNetworkGeneration.UNKNOWN
            1 -> CellNetworkGeneration.TWO_G
            2 -> CellNetworkGeneration.TWO_G
            3 -> CellNetworkGeneration.THREE_G
            4 -> CellNetworkGeneration.TWO_G
            5 -> CellNetworkGeneration.THREE_G
            6 -> CellNetworkGeneration.THREE_G
            7 -> CellNetworkGeneration.TWO_G
            8 -> CellNetworkGeneration.THREE_G
            9 -> CellNetworkGeneration.THREE_G
            10 -> CellNetworkGeneration.THREE_G
            11 -> CellNetworkGeneration.TWO_G
            12 -> CellNetworkGeneration.THREE_G
            13 -> CellNetworkGeneration.FOUR_G
            14 -> CellNetworkGeneration.THREE_G
            15 -> CellNetworkGeneration.THREE_POINT5_G
            else -> CellNetworkGeneration.UNKNOWN
        }
    }
    return CellNetworkGeneration.IWLAN
}

/**
 * Unlike the generation tables, 18 gets no special case here and gives UNKNOWN. The sub-generation
 * splits 2 (TWO_G_P) from 1, 4, 7 and 11 (TWO_G). It also splits 8, 9, 10, 12, 14 and 15
 * (THREE_G_P) from 3, 5 and 6 (THREE_G).
 */
fun getNetworkSubGeneration(type: Int): NetworkSubGeneration {
    return when (type) {
        0 -> NetworkSubGeneration.UNKNOWN
        1 -> NetworkSubGeneration.TWO_G
        2 -> NetworkSubGeneration.TWO_G_P
        3 -> NetworkSubGeneration.THREE_G
        4 -> NetworkSubGeneration.TWO_G
        5 -> NetworkSubGeneration.THREE_G
        6 -> NetworkSubGeneration.THREE_G
        7 -> NetworkSubGeneration.TWO_G
        8 -> NetworkSubGeneration.THREE_G_P
        9 -> NetworkSubGeneration.THREE_G_P
        10 -> NetworkSubGeneration.THREE_G_P
        11 -> NetworkSubGeneration.TWO_G
        12 -> NetworkSubGeneration.THREE_G_P
        13 -> NetworkSubGeneration.FOUR_G
        14 -> NetworkSubGeneration.THREE_G_P
        15 -> NetworkSubGeneration.THREE_G_P
        else -> NetworkSubGeneration.UNKNOWN
    }
}

/**
 * The same table as getNetworkSubGeneration, written against the unaliased enum name.
 */
fun getCellNetworkSubGeneration(type: Int): CellNetworkSubGeneration {
    return when (type) {
        0 -> CellNetworkSubGeneration.UNKNOWN
        1 -> CellNetworkSubGeneration.TWO_G
        2 -> CellNetworkSubGeneration.TWO_G_P
        3 -> CellNetworkSubGeneration.THREE_G
        4 -> CellNetworkSubGeneration.TWO_G
        5 -> CellNetworkSubGeneration.THREE_G
        6 -> CellNetworkSubGeneration.THREE_G
        7 -> CellNetworkSubGeneration.TWO_G
        8 -> CellNetworkSubGeneration.THREE_G_P
        9 -> CellNetworkSubGeneration.THREE_G_P
        10 -> CellNetworkSubGeneration.THREE_G_P
        11 -> CellNetworkSubGeneration.TWO_G
        12 -> CellNetworkSubGeneration.THREE_G_P
        13 -> CellNetworkSubGeneration.FOUR_G
        14 -> CellNetworkSubGeneration.THREE_G_P
        15 -> CellNetworkSubGeneration.THREE_G_P
        else -> CellNetworkSubGeneration.UNKNOWN
    }
}

/**
 * has() is checked first, so an absent key gives null instead of the opt* fallback. The same rule
 * applies to the four getters below. A present key whose value cannot be converted still yields
 * the opt* fallback, for example 0 from optInt.
 */
fun JSONObject.getStringIfKeyPresent(key: String): String? =
    if (has(key)) optString(key) else null

fun JSONObject.getBooleanIfKeyPresent(key: String): Boolean? =
    if (has(key)) optBoolean(key) else null

fun JSONObject.getDoubleIfKeyPresent(key: String): Double? =
    if (has(key)) optDouble(key) else null

fun JSONObject.getIntIfKeyPresent(key: String): Int? =
    if (has(key)) optInt(key) else null

fun JSONObject.getLongIfKeyPresent(key: String): Long? =
    if (has(key)) optLong(key) else null

/**
 * Only Float, Double and Int values are converted. A missing key, a Long, a string or any other
 * type returns null. Example: 2 stored as an Int gives 2.0f, but "2" gives null.
 */
fun JSONObject.getFloatIfKeyPresent(key: String): Float? {
    if (has(key)) {
        val value = get(key)
        if (value is Float) {
            return value
        }
        if (value is Double) {
            return value.toFloat()
        }
        if (value is Int) {
            return value.toFloat()
        }
    }
    return null
}

/**
 * A null value leaves the object untouched, so an existing entry under the key is kept.
 */
fun JSONObject.putIfNotNull(key: String, value: Any?) {
    if (value != null) {
        put(key, value)
    }
}

/**
 * A null value never replaces or removes an existing entry.
 */
fun <K, V> HashMap<K, V>.putIfNotNull(key: K, value: V?) {
    if (value != null) {
        put(key, value)
    }
}

/**
 * Each element is put as-is, in list order, so nested lists are not converted.
 */
fun <T> List<T>.toJsonArray(): JSONArray {
    val array = JSONArray()
    for (item in this) {
        array.put(item)
    }
    return array
}

/**
 * Any element that getString rejects propagates JSONException, and no partial list is returned.
 */
@Throws(JSONException::class)
fun JSONArray.toStringList(): List<String> {
    val list = ArrayList<String>()
    for (index in 0 until length()) {
        list.add(getString(index))
    }
    return list
}

/**
 * Elements that are not Strings are skipped silently instead of failing. Example: ["a", 1, "b"]
 * gives ["a", "b"].
 */
fun jsonArrayToList(array: JSONArray): List<String> {
    val list = ArrayList<String>()
    for (index in 0 until array.length()) {
        try {
            list.add(array.get(index) as String)
        } catch (e: JSONException) {
        } catch (e: ClassCastException) {
        }
    }
    return list
}

/**
 * Same filtering as jsonArrayToList: elements that are not strings are dropped, and the order of
 * the rest is kept.
 */
fun jsonArrayToStringList(array: JSONArray): List<String> {
    val list = ArrayList<String>()
    for (index in 0 until array.length()) {
        try {
            list.add(array.get(index) as String)
        } catch (e: JSONException) {
        } catch (e: ClassCastException) {
        }
    }
    return list
}

/**
 * Builds a compact debug string in keySet order. The first flag puts commas only between entries.
 * Example: a=1 and a nested bundle b holding c=2 give "{a:1,b:{c:2}}", and an empty bundle gives
 * "{}".
 */
fun Bundle.logToString(): String {
    val builder = StringBuilder("{")
    var first = true
    for (key in keySet()) {
        if (!first) {
            builder.append(',')
        } else {
            first = false
        }
        val value = get(key)
        // A nested Bundle is formatted recursively with the same layout instead of using its own
        // toString.
        if (value is Bundle) {
            builder.append(key)
            builder.append(':')
            builder.append(value.logToString())
            continue
        }
        builder.append(key)
        builder.append(':')
        builder.append(value)
    }
    return builder.append('}').toString()
}

/**
 * Stores only the enum constant's name, or null when value is null. A reader must turn it back
 * with valueOf on the same enum type.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
fun <T : Enum<T>> Bundle.putEnumExtra(key: String, value: T?) {
    putString(key, value?.name)
}

/**
 * A null value is stored as an empty string, not as SQL NULL. Types that ContentValues accepts
 * directly are stored typed. Anything else, for example a Short, is stored as its toString text.
 * Returns the same values instance so calls can be chained.
 */
fun addToContentValues(values: ContentValues, key: String, value: Any?): ContentValues {
    if (value == null) {
        values.put(key, "")
    } else if (value is Double) {
        values.put(key, value)
    } else if (value is String) {
        values.put(key, value)
    } else if (value is Float) {
        values.put(key, value)
    } else if (value is Boolean) {
        values.put(key, value)
    } else if (value is Int) {
        values.put(key, value)
    } else if (value is Long) {
        values.put(key, value)
    } else {
        values.put(key, value.toString())
    }
    return values
}

/**
 * Matches boxed classes such as java.lang.Integer, and java.sql.Time, which maps to INTEGER. Any
 * class not listed, including a primitive class object, falls through to TEXT.
 */
fun sqlColumnType(type: Class<*>): String {
    if (type == String::class.java) {
        return ColumnType.TEXT.name
    }
    if (type == Int::class.javaObjectType) {
        return ColumnType.INTEGER.name
    }
    if (type == Time::class.java) {
        return ColumnType.INTEGER.name
    }
    if (type == Long::class.javaObjectType) {
        return ColumnType.INTEGER.name
    }
    if (type == Double::class.javaObjectType) {
        return ColumnType.REAL.name
    }
    if (type == Float::class.javaObjectType) {
        return ColumnType.REAL.name
    }
    if (type == Boolean::class.javaObjectType) {
        return ColumnType.NUMERIC.name
    }
    return ColumnType.TEXT.name
}

/**
 * Example: columns id of type Integer and name of type String give "id INTEGER,name TEXT". Expects
 * at least one column, because the trailing-comma removal runs unconditionally.
 */
fun columnDefinitions(columns: Array<out FieldDescriptor>): String {
    val builder = StringBuilder()
    for (column in columns) {
        builder.append(column.name)
        builder.append(" ")
        builder.append(sqlColumnType(column.type))
        builder.append(",")
    }
    // drop the trailing comma
    builder.deleteCharAt(builder.length - 1)
    return builder.toString()
}

/**
 * Example: with oldVersion 2 and newVersion 4, columns added in versions 3 or 4 each get one
 * statement, in array order. Columns added in version 2 or 5 are skipped.
 */
fun alterTableStatements(newVersion: Int, oldVersion: Int, table: String, columns: Array<out FieldDescriptor>): List<String> {
    val list = ArrayList<String>()
    for (column in columns) {
        // only columns added after the old version and up to the new one
        if (column.versionAdded <= newVersion && column.versionAdded > oldVersion) {
            list.add("alter table " + table + " add column " + column.name + " " + sqlColumnType(column.type))
        }
    }
    return list
}

/**
 * Exact, case-sensitive match against the five method names that must carry a request body.
 */
fun methodRequiresBody(method: String): Boolean {
    return method == "POST" || method == "PATCH" || method == "PUT" || method == "DELETE" || method == "MOVE"
}

/**
 * Every method except GET and HEAD may carry a body. The comparisons are case-sensitive.
 */
fun methodAllowsBody(method: String): Boolean {
    return method != "GET" && method != "HEAD"
}

/**
 * Uses the encoded forms so percent-escapes survive. Example: path /a/b with query x=1 gives
 * "/a/b?x=1", and with no query the result is just "/a/b".
 */
fun pathWithQuery(url: HttpUrl): String {
    val path = url.encodedPath()
    val query = url.encodedQuery()
    return if (query != null) "$path?$query" else path
}

/**
 * Returns -1 when the package lookup fails or applicationInfo is null.
 */
fun Context.targetSdkVersion(): Int {
    var targetSdkVersion = -1
    try {
        targetSdkVersion = packageManager.getPackageInfo(packageName, 0).applicationInfo.targetSdkVersion
    } catch (e: PackageManager.NameNotFoundException) {
    } catch (e: NullPointerException) {
    }
    return targetSdkVersion
}

/**
 * From API 28, longVersionCode is used, which also holds the major version in its high bits.
 * Returns -1 when the lookup fails.
 */
fun Context.appVersionCode(): Long {
    var versionCode = -1L
    try {
        val info = packageManager.getPackageInfo(packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            versionCode = info.longVersionCode
        } else {
            @Suppress("DEPRECATION") // deprecated from P on.
            versionCode = info.versionCode.toLong()
        }
    } catch (e: PackageManager.NameNotFoundException) {
    } catch (e: NullPointerException) {
    }
    return versionCode
}

/**
 * Reads a boolean resource, so the result follows whichever resource qualifiers match the current
 * configuration.
 */
fun Context.isRtlLayout(): Boolean {
    return resources.getBoolean(R.bool.is_rtl_layout)
}

/**
 * Every call runs init on the provider instance with the application context before reading the
 * SDK state. The cast throws ClassCastException if the application context is not an
 * android.app.Application.
 */
fun SdkApi.isSdkEnabled(context: Context): Boolean {
    val sdkComponent = SdkProvider.instance
    val applicationContext = context.applicationContext
    sdkComponent.init(applicationContext as android.app.Application)
    return SdkProvider.instance.sdkState().isEnabled()
}

/**
 * Uses the app-wide context from Application. Times are reported at minute resolution and in
 * abbreviated form. Times older than a week are shown as an absolute date.
 */
fun getRelativeDateTime(time: Long): String {
    return DateUtils.getRelativeDateTimeString(Application.getAppContext(), time, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString()
}

/**
 * From API 17, left and right are applied as start and end, so they swap in right-to-left layouts.
 * Before that, the padding is absolute.
 */
fun View.setPaddingCompat(left: Int, top: Int, right: Int, bottom: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        setPaddingRelative(left, top, right, bottom)
    } else {
        setPadding(left, top, right, bottom)
    }
}

/**
 * Below API 23, returns true without looking at context or perms. From 23 on, a null context
 * throws. An empty perms list returns true, and the first denied permission returns false.
 */
fun hasPermissions(context: Context?, vararg perms: String): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        return true
    }
    if (context == null) {
        throw IllegalArgumentException("Can't check permissions for null context")
    }
    for (perm in perms) {
        if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
    }
    return true
}

/**
 * permissions and grantResults are paired by index, so grantResults must be at least as long as
 * permissions. Each receiver that implements PermissionCallbacks gets the granted list, the denied
 * list, or both, but only for lists that are non-empty.
 */
fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray, vararg receivers: Any) {
    val granted = ArrayList<String>()
    val denied = ArrayList<String>()
    for (index in permissions.indices) {
        val perm = permissions[index]
        if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
            granted.add(perm)
        } else {
            denied.add(perm)
        }
    }
    for (receiver in receivers) {
        if (granted.isNotEmpty() && receiver is EasyPermissions.PermissionCallbacks) {
            receiver.onPermissionsGranted(requestCode, granted)
        }
        if (denied.isNotEmpty() && receiver is EasyPermissions.PermissionCallbacks) {
            receiver.onPermissionsDenied(requestCode, denied)
        }
        // Annotated methods run only when every requested permission was granted. A mixed or fully
        // denied result skips this reflective step for every receiver.
        if (granted.isNotEmpty() && denied.isEmpty()) {
            var clazz: Class<*>? = receiver.javaClass
            // AndroidAnnotations generates a subclass ending in "_"; the annotated methods live in its superclass
            val isGenerated = if (receiver.javaClass.simpleName.endsWith("_")) {
                try {
                    Class.forName("org.androidannotations.api.view.HasViews").isInstance(receiver)
                } catch (e: ClassNotFoundException) {
                    false
                }
            } else {
                false
            }
            if (isGenerated) {
                // clazz is still receiver.javaClass at this point, so it is never null here.
                clazz = clazz!!.superclass
            }
            // Walks the hierarchy up to Object, so a matching annotated method declared in any
            // ancestor class also runs, in order from subclass to superclass.
            while (clazz != null) {
                for (method in clazz.declaredMethods) {
                    val annotation = method.getAnnotation(AfterPermissionGranted::class.java)
                    if (annotation != null && annotation.value == requestCode) {
                        // A matching method that takes parameters makes the whole call throw. Its
                        // return value is ignored, and exceptions it throws are swallowed through
                        // InvocationTargetException.
                        if (method.parameterTypes.isNotEmpty()) {
                            throw RuntimeException("Cannot execute method " + method.name + " because it is non-void method and/or has input parameters.")
                        }
                        try {
                            if (!method.isAccessible) {
                                method.isAccessible = true
                            }
                            method.invoke(receiver)
                        } catch (e: IllegalAccessException) {
                        } catch (e: InvocationTargetException) {
                        }
                    }
                }
                clazz = clazz.superclass
            }
        }
    }
}

/**
 * When everything is already granted, the host is told synchronously through
 * onRequestPermissionsResult, with no system prompt. Otherwise the helper shows the rationale and
 * the request with the request's button texts and theme.
 */
fun requestPermissions(request: PermissionRequest) {
    if (hasPermissions(request.helper.context, *request.perms)) {
        // everything is already granted: report it as granted right away
        val host = request.helper.host
        val requestCode = request.requestCode
        val perms = request.perms
        val grantResults = IntArray(perms.size)
        for (index in perms.indices) {
            grantResults[index] = PackageManager.PERMISSION_GRANTED
        }
        onRequestPermissionsResult(requestCode, perms, grantResults, host)
        return
    }
    val helper = request.helper
    val rationale = request.rationale
    val positiveButtonText = request.positiveButtonText
    val negativeButtonText = request.negativeButtonText
    val theme = request.theme
    val requestCode = request.requestCode
    val perms = request.perms
    helper.requestPermissions(rationale, positiveButtonText, negativeButtonText, theme, requestCode, *perms)
}

/**
 * Reads only the first line, then trims and parses it. Example: "  1234\n" gives 1234. A missing
 * file, an IO error or an empty file ends as an empty string and returns -1, as does any text that
 * is not a number. The three close calls each have their own try, so one failing close does not
 * skip the others.
 */
fun readLongFromFile(path: String): Long {
    var stream: FileInputStream? = null
    var streamReader: InputStreamReader? = null
    var reader: BufferedReader? = null
    val line: String? = try {
        stream = FileInputStream(path)
        streamReader = InputStreamReader(stream)
        reader = BufferedReader(streamReader)
        reader.readLine()
    } catch (e: IOException) {
        ""
    } finally {
        try {
            reader?.close()
        } catch (e: IOException) {
        }
        try {
            streamReader?.close()
        } catch (e: IOException) {
        }
        try {
            stream?.close()
        } catch (e: IOException) {
        }
    }
    return try {
        (line ?: "").trim().toLong()
    } catch (e: NumberFormatException) {
        -1L
    }
}

/**
 * Same reading, closing and -1 fallback as readLongFromFile.
 */
fun readFileAsLong(path: String): Long {
    var stream: FileInputStream? = null
    var streamReader: InputStreamReader? = null
    var reader: BufferedReader? = null
    val line: String? = try {
        stream = FileInputStream(path)
        streamReader = InputStreamReader(stream)
        reader = BufferedReader(streamReader)
        reader.readLine()
    } catch (e: IOException) {
        ""
    } finally {
        try {
            reader?.close()
        } catch (e: IOException) {
        }
        try {
            streamReader?.close()
        } catch (e: IOException) {
        }
        try {
            stream?.close()
        } catch (e: IOException) {
        }
    }
    return try {
        (line ?: "").trim().toLong()
    } catch (e: NumberFormatException) {
        -1L
    }
}

/**
 * Ignores null and swallows IOException from close. Other exceptions still propagate.
 */
fun closeQuietly(closeable: Closeable?) {
    if (closeable != null) {
        try {
            closeable.close()
        } catch (e: IOException) {
        }
    }
}

/**
 * Same behaviour as closeQuietly.
 */
fun closeSilently(closeable: Closeable?) {
    if (closeable != null) {
        try {
            closeable.close()
        } catch (e: IOException) {
        }
    }
}

/**
 * Re-sets the interrupt flag after an interrupted sleep, so code further up can still see the
 * interruption. The sleep ends early in that case.
 */
fun sleepQuietly(millis: Long) {
    try {
        Thread.sleep(millis)
    } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
    }
}

/**
 * Same as sleepQuietly: an interrupt ends the sleep early and keeps the thread's interrupt flag
 * set.
 */
fun sleepSafely(millis: Long) {
    try {
        Thread.sleep(millis)
    } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
    }
}

/**
 * Only prints the stack trace to standard error.
 */
fun logException(tag: String, exception: Exception) {
    exception.printStackTrace()
}

/**
 * From API 17, reads the nanosecond boot clock. Before that, milliseconds are converted, so
 * precision is whole milliseconds. Example: 1500 ms gives 1,500,000,000 ns.
 */
@SuppressLint("NewApi")
fun elapsedRealtimeNanos(): Long {
    // Throws when SdkVersion.getInstance() is null, before any clock is read.
    if (SdkVersion.getInstance() == null) {
        throw NullPointerException()
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        return SystemClock.elapsedRealtimeNanos()
    }
    return TimeUnit.NANOSECONDS.convert(SystemClock.elapsedRealtime(), TimeUnit.MILLISECONDS)
}

/**
 * Same clock logic as elapsedRealtimeNanos, but it requires an SdkCore instance and throws
 * NullPointerException when there is none.
 */
@SuppressLint("NewApi")
fun deviceElapsedRealtimeNanos(): Long {
    if (SdkCore.getInstance() == null) {
        throw NullPointerException()
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        return SystemClock.elapsedRealtimeNanos()
    }
    return TimeUnit.NANOSECONDS.convert(SystemClock.elapsedRealtime(), TimeUnit.MILLISECONDS)
}

/**
 * Pass-through to the handler, with immediate defaulting to false.
 */
fun handleEvent(handler: EventHandler, data: EventData, immediate: Boolean = false) {
    handler.handle(data, immediate)
}

/**
 * Examples with range 1..100: an unset property returns defaultValue, "50" returns 50, "0" throws
 * the range error and "abc" throws the unrecognized-value error. The default itself is not
 * range-checked.
 */
fun systemProperty(propertyName: String, defaultValue: Long, minValue: Long = 1L, maxValue: Long = Long.MAX_VALUE): Long {
    val value = System.getProperty(propertyName) ?: return defaultValue
    val parsed = value.toLongOrNull()
        ?: throw IllegalStateException("System property '$propertyName' has unrecognized value '$value'")
    if (minValue > parsed || maxValue < parsed) {
        throw IllegalStateException("System property '$propertyName' should be in range $minValue..$maxValue, but is '$parsed'")
    }
    return parsed
}

/**
 * Widens to the Long overload and narrows the result. The range check keeps the value within
 * maxValue, so with the default Int.MAX_VALUE bound the toInt narrowing cannot overflow.
 */
fun systemProperty(propertyName: String, defaultValue: Int, minValue: Int = 1, maxValue: Int = Int.MAX_VALUE): Int {
    return systemProperty(propertyName, defaultValue.toLong(), minValue.toLong(), maxValue.toLong()).toInt()
}

/**
 * Prefers a CoroutineExceptionHandler found in the context. If that handler itself throws a
 * different exception, that exception is wrapped with the original attached as suppressed. If the
 * handler rethrows the original, the original is reported unwrapped. With no handler, or after a
 * handler failure, reporting falls back to the library's global handling.
 */
@OptIn(InternalCoroutinesApi::class)
fun handleCoroutineException(context: CoroutineContext, exception: Throwable) {
    try {
        val handler = context[CoroutineExceptionHandler]
        if (handler != null) {
            handler.handleException(context, exception)
            return
        }
    } catch (e: Throwable) {
        var error = exception
        if (exception !== e) {
            val wrapped = RuntimeException("Exception while trying to handle coroutine exception", e)
            wrapped.addSuppressed(exception)
            error = wrapped
        }
        // Fully qualified so the library function is called instead of recursing into this
        // same-named function.
        kotlinx.coroutines.handleCoroutineException(context, error)
        return
    }
    kotlinx.coroutines.handleCoroutineException(context, exception)
}

/**
 * Forwards to Job.invokeOnCompletion. With invokeImmediately true, the handler runs right away if
 * the job has already completed.
 */
@OptIn(InternalCoroutinesApi::class)
fun registerCompletionHandler(
    job: Job,
    onCancelling: Boolean = false,
    invokeImmediately: Boolean = true,
    handler: (Throwable?) -> Unit
): DisposableHandle {
    return job.invokeOnCompletion(onCancelling, invokeImmediately, handler)
}

/**
 * Launches the block in the given scope, so the new job is a child of the scope's job and is
 * cancelled along with it.
 */
fun <T> startAsync(
    scope: CoroutineScope,
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> T
): Job {
    return scope.launch(context, start) { block() }
}

/**
 * If starting the coroutine throws synchronously, the failure is delivered to completion instead
 * of propagating to the caller.
 */
fun <R, T> startCancellable(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
    try {
        block.startCoroutine(receiver, completion)
    } catch (e: Throwable) {
        completion.resumeWith(Result.failure(e))
    }
}

/**
 * Runs the block in the caller's thread without dispatching. Returns either the result or the
 * suspension marker, in which case the coroutine resumes later through coroutine.
 */
fun <T, R> startUndispatched(coroutine: Continuation<T>, receiver: R, block: suspend R.() -> T): Any? {
    return block.startCoroutineUninterceptedOrReturn(receiver, coroutine)
}

/**
 * Returns the exception unchanged and does not use coroutine.
 */
fun recoverException(coroutine: Continuation<*>, exception: Throwable): Throwable {
    return exception
}

/**
 * A success yields its value, which may be null, and a failure yields its Throwable. The !! cannot
 * fail because a failed Result always holds an exception.
 */
fun <T> toCompletionState(result: Result<T>): Any? {
    return if (result.isSuccess) {
        result.getOrThrow()
    } else {
        result.exceptionOrNull()!!
    }
}

/**
 * Runs the block in the merged context, suspends until it finishes and returns its result. The
 * block is cancellable along with the caller.
 */
suspend fun <T> runWithContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T =
    withContext(context, block)

/**
 * Kotlin runs this initializer once, on first access, under JVM class-initialization locking. If
 * the initializer throws, that first access fails with ExceptionInInitializerError and later
 * accesses fail too.
 */
object SubscriptionSources {
    // Exposed to Java as a static field.
    @JvmField
    val source: SubscriptionProvider

    init {
        val sdkCore = SdkCore.getInstance()
        // Initializing this object throws when SdkCore has no instance.
        if (sdkCore == null) {
            throw NullPointerException()
        }
        val subscriptionSource: DefaultSubscriptionSource
        // From API 24, subscriptions come from SubscriptionManager. The manager is null when
        // AppContext.context is null. Below API 24, DefaultSubscriptionSource is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val context = AppContext.context
            val manager = if (context != null) {
                // A nullable cast, so a missing service gives a null manager instead of throwing.
                // SubscriptionRepository accepts the null.
                context.applicationContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager?
            } else {
                null
            }
            // The same settings instance is shared by the repository and the subscription source.
            val settings = SettingsFlags.Holder.INSTANCE
            val repository = SubscriptionRepository(manager, settings, sdkCore)
            // Assignable to the DefaultSubscriptionSource variable, so MultiSimSubscriptionSource
            // is a subtype of it.
            subscriptionSource = MultiSimSubscriptionSource(settings, sdkCore, repository)
        } else {
            subscriptionSource = DefaultSubscriptionSource()
        }
        source = subscriptionSource
    }
}
