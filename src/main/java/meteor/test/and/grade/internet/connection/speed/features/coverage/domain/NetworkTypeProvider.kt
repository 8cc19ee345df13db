/*
 * Downloads the operator list from the network-types endpoint and parses it with Moshi into
 * generic JSON maps. An unsuccessful status, a null parse or any exception during the call or
 * parse yields an empty list, so callers cannot tell a failure from an empty list.
 */
package meteor.test.and.grade.internet.connection.speed.features.coverage.domain

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import meteor.test.and.grade.internet.connection.speed.features.coverage.data.FirestoreApiHelper
import okhttp3.OkHttpClient
import okhttp3.Request

interface NetworkTypeProvider {
    fun operators(): List<Map<String, Any?>>
}

class NetworkTypeProviderImpl(private val client: OkHttpClient, private val moshi: Moshi) : NetworkTypeProvider {
    override fun operators(): List<Map<String, Any?>> = try {
        client.newCall(Request.Builder().url(FirestoreApiHelper.baseUrl() + "network-types").build()).execute().use { response ->
            val adapter = moshi.adapter<List<Map<String, Any?>>>(Types.newParameterizedType(List::class.java, Map::class.java))
            // With no element types given, the maps hold Moshi's default JSON types, so numbers
            // arrive as Double.
            if (response.isSuccessful) adapter.fromJson(response.body()!!.string()) ?: emptyList() else emptyList()
        }
    } catch (e: Exception) {
        emptyList()
    }
}
