/*
 * Passes coverage tile and city queries straight through to `FirestoreApiHelper`, with no caching
 * and no change to the arguments.
 */
package app.di

import app.network.NetworkQueryParams
import meteor.test.and.grade.internet.connection.speed.feature.coveragemap.domain.City
import meteor.test.and.grade.internet.connection.speed.features.coverage.data.FirestoreApiHelper

class NetworkCoverageRepository(private val api: FirestoreApiHelper) {
    /**
     * Returns null when the helper has no bytes for the requested tile.
     */
    fun tile(x: Int, y: Int, zoom: Int, operator: Int, types: List<String>): ByteArray? = api.getTile(x, y, zoom, operator, types)

    fun cities(params: NetworkQueryParams): List<City> = api.getCities(params)
}
