/*
 * Persists the coverage filter settings in a private preferences file, one key per field, so
 * settings passed to save come back from load in a later session.
 */
package meteor.test.and.grade.internet.connection.speed.features.coverage.domain

import android.content.Context
import meteor.test.and.grade.internet.connection.speed.feature.coveragemap.domain.NetworkFilterSettings

interface CoverageStorage {
    fun load(): NetworkFilterSettings
    fun save(settings: NetworkFilterSettings)
}

class CoverageStorageImpl(context: Context) : CoverageStorage {
    private val prefs = context.getSharedPreferences("coverage_filter", Context.MODE_PRIVATE)

    /**
     * Starts from a default settings object and passes each default as the fallback, so a key
     * never saved keeps its default; a null string result becomes empty.
     */
    override fun load(): NetworkFilterSettings = NetworkFilterSettings().apply {
        network = prefs.getInt("network", network)
        operator = prefs.getString("operator", operator) ?: ""
        networkType = prefs.getString("networkType", networkType) ?: ""
        coverage3G = prefs.getBoolean("coverage3G", coverage3G)
        coverage4G = prefs.getBoolean("coverage4G", coverage4G)
        lowerCoverage = prefs.getBoolean("lowerCoverage", lowerCoverage)
    }

    override fun save(settings: NetworkFilterSettings) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after save sees the new values.
        prefs.edit().putInt("network", settings.network).putString("operator", settings.operator)
            .putString("networkType", settings.networkType).putBoolean("coverage3G", settings.coverage3G)
            .putBoolean("coverage4G", settings.coverage4G).putBoolean("lowerCoverage", settings.lowerCoverage).apply()
    }
}
