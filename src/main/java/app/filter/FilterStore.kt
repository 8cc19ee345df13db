/*
 * Reads the map zoom values from the current remote settings. Each value falls back when absent:
 * zoom 12, minimum 2, maximum 18, converted to floats.
 */
package app.filter

import app.config.AppBootstrap

data class ZoomConfig(val zoom: Float, val minZoom: Float, val maxZoom: Float)

class FilterStore {
    fun zoomConfig(): ZoomConfig {
        val json = AppBootstrap.getInstance().config.settings.json
        return ZoomConfig(json.optDouble("map_zoom", 12.0).toFloat(), json.optDouble("map_min_zoom", 2.0).toFloat(),
            json.optDouble("map_max_zoom", 18.0).toFloat())
    }
}
