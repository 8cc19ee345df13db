/*
 * Serves tiles to a Google Maps tile overlay from the coverage use case, filtered by the network
 * filter settings currently assigned to this provider.
 */
package app.di

import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider
import meteor.test.and.grade.internet.connection.speed.feature.coveragemap.domain.NetworkFilterSettings
import meteor.test.and.grade.internet.connection.speed.features.coverage.data.NetworkCoverageUseCase

class CoverageTileProvider(private val useCase: NetworkCoverageUseCase) : TileProvider {
    var networkFilterSettings: NetworkFilterSettings = NetworkFilterSettings()

    override fun getTile(x: Int, y: Int, zoom: Int): Tile =
        useCase.tile(x, y, zoom, networkFilterSettings)?.let { Tile(256, 256, it) } ?: TileProvider.NO_TILE
}
