/*
 * Fetches coverage data through the repository: map tiles by position and zoom, narrowed by the
 * filter settings, and city lists for the given query parameters.
 */
package meteor.test.and.grade.internet.connection.speed.features.coverage.data

import app.di.NetworkCoverageRepository
import app.network.NetworkQueryParams
import meteor.test.and.grade.internet.connection.speed.feature.coveragemap.domain.City
import meteor.test.and.grade.internet.connection.speed.feature.coveragemap.domain.NetworkFilterSettings

class NetworkCoverageUseCase(private val repository: NetworkCoverageRepository) {
    /**
     * Sends the settings' network value together with the lowercase type list; a null tile from
     * the repository is returned as is.
     */
    fun tile(x: Int, y: Int, zoom: Int, settings: NetworkFilterSettings): ByteArray? =
        repository.tile(x, y, zoom, settings.network, NetworkTypeRequestMapper().map(settings))

    fun cities(params: NetworkQueryParams): List<City> = repository.cities(params)
}
