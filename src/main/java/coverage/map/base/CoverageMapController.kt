/*
 * Contract for a coverage map host: view model, resource id and map refresh.
 */
package coverage.map.base

import app.coverage.map.CoverageMapViewModel

interface CoverageMapController {
    val coverageViewModel: CoverageMapViewModel
    val viewResId: Int
    fun clearMap()
    fun refreshTileOverlay()
}
