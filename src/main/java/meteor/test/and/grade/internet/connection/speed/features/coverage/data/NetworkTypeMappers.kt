/*
 * Turns the coverage flags of a filter setting into a list of network-type labels. One mapper
 * yields uppercase labels and the other lowercase ones, and both share one helper, so selection
 * and order always match.
 */
package meteor.test.and.grade.internet.connection.speed.features.coverage.data

import meteor.test.and.grade.internet.connection.speed.feature.coveragemap.domain.NetworkFilterSettings
import meteor.test.and.grade.internet.connection.speed.features.common.mapper.NetworkTypeMapper

/**
 * Keeps the order g3, g4, g5 and drops each label whose flag is off; with coverage3G and
 * lowerCoverage set and coverage4G off, the result is [g3, g5].
 */
private fun NetworkFilterSettings.types(g3: String, g4: String, g5: String): List<String> =
    listOfNotNull(g3.takeIf { coverage3G }, g4.takeIf { coverage4G }, g5.takeIf { lowerCoverage })

class SelectedNetworkTypeMapper : NetworkTypeMapper {
    override fun map(settings: NetworkFilterSettings): List<String> = settings.types("3G", "4G", "5G")
}

class NetworkTypeRequestMapper : NetworkTypeMapper {
    override fun map(settings: NetworkFilterSettings): List<String> = settings.types("3g", "4g", "5g")
}
