/*
 * Turns network filter settings into the list of network type strings.
 */
package meteor.test.and.grade.internet.connection.speed.features.common.mapper

import meteor.test.and.grade.internet.connection.speed.feature.coveragemap.domain.NetworkFilterSettings

interface NetworkTypeMapper {
    fun map(settings: NetworkFilterSettings): List<String>
}
