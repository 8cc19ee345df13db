/*
 * Builds one OperatorNetwork per map from its id and name; the id is read as any Number and
 * truncated, so 3.0 becomes 3, and a missing or mistyped field throws.
 */
package meteor.test.and.grade.internet.connection.speed.network

import android.content.Context
import meteor.test.and.grade.internet.connection.speed.feature.coveragemap.domain.OperatorNetwork

class NetworkTypeResponseMapper(private val context: Context) {
    fun map(items: List<Map<String, Any?>>): List<OperatorNetwork> =
        items.map { OperatorNetwork((it["id"] as Number).toInt(), it["name"] as String) }
}
