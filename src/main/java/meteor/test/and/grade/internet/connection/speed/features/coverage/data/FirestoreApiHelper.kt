/*
 * Fetches coverage map tiles and city lists from the coverage server by HTTP GET. Each request
 * joins baseUrl, a path and a shared query of operator, network types, app and SDK versions,
 * device model and API level. get returns the body only for status 200 and null otherwise or on
 * any error. Callers turn null into no tile or an empty city list.
 */
package meteor.test.and.grade.internet.connection.speed.features.coverage.data

import app.network.NetworkQueryParams
import core.util.AppContext
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import meteor.test.and.grade.internet.connection.speed.R
import meteor.test.and.grade.internet.connection.speed.feature.coveragemap.domain.City
import meteor.test.and.grade.internet.connection.speed.settings.AppSettings
import org.json.JSONArray

class FirestoreApiHelper(private val versionProvider: VersionProvider) {

    fun getTile(x: Int, y: Int, zoom: Int, operator: Int, types: List<String>): ByteArray? =
        get("coverage/tile/$zoom/$x/$y?" + query(operator, types))

    fun getCities(params: NetworkQueryParams): List<City> {
        // Only the first operator is sent, or 0 when the list is empty.
        val body = get("coverage/cities?north=${params.north}&east=${params.east}&south=${params.south}&west=${params.west}" +
                "&zoom=${params.zoom}&" + query(params.operators.firstOrNull() ?: 0, params.networkTypes)) ?: return emptyList()
        return try {
            val array = JSONArray(String(body))
            (0 until array.length()).map { array.getJSONObject(it) }
                .map { City(it.getString("name"), it.optString("country"), it.getDouble("lat"), it.getDouble("lng")) }
        } catch (e: Exception) {
            // One malformed entry empties the whole list, since parsing is all or nothing.
            emptyList()
        }
    }

    /**
     * Types are comma-joined and encoded: ["3G", "4G"] becomes 3G%2C4G.
     */
    private fun query(operator: Int, types: List<String>): String = "operator=$operator&types=" +
            URLEncoder.encode(types.joinToString(","), "UTF-8") + "&app_version=" + URLEncoder.encode(versionProvider.versionName, "UTF-8") +
            "&sdk_version=" + URLEncoder.encode(versionProvider.sdkVersion, "UTF-8") + "&model=" + versionProvider.deviceModel +
            "&api=" + versionProvider.apiLevel

    private fun get(path: String): ByteArray? = try {
        val connection = URL(baseUrl() + path).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode == HttpURLConnection.HTTP_OK) connection.inputStream.use { it.readBytes() } else null
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        null
    }

    /**
     * Paths carry no leading slash, so the base URL must end with one.
     */
    companion object {
        /** The coverage server: the coverage_api_url setting, else the default server. */
        fun baseUrl(): String? = AppSettings.getInstance().getPreferences()
            .getString("coverage_api_url", AppContext.context.getString(R.string.default_server_url))
    }
}
