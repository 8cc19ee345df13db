package meteor.test.and.grade.internet.connection.speed.features.coverage.domain

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import core.util.AppContext
import meteor.test.and.grade.internet.connection.speed.R
import meteor.test.and.grade.internet.connection.speed.settings.AppSettings
import okhttp3.OkHttpClient
import okhttp3.Request

interface NetworkTypeProvider {
    fun operators(): List<Map<String, Any?>>
}

class NetworkTypeProviderImpl(private val client: OkHttpClient, private val moshi: Moshi) : NetworkTypeProvider {
    override fun operators(): List<Map<String, Any?>> = try {
        val base = AppSettings.getInstance().getPreferences()
            .getString("coverage_api_url", AppContext.context.getString(R.string.default_server_url))
        client.newCall(Request.Builder().url(base + "network-types").build()).execute().use { response ->
            val adapter = moshi.adapter<List<Map<String, Any?>>>(Types.newParameterizedType(List::class.java, Map::class.java))
            if (response.isSuccessful) adapter.fromJson(response.body()!!.string()) ?: emptyList() else emptyList()
        }
    } catch (e: Exception) {
        emptyList()
    }
}
