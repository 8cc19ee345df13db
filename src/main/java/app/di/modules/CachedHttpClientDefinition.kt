package app.di.modules

import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CachedHttpClientDefinition : Function2<Scope, DefinitionParameters, OkHttpClient> {
    /**
     * Builds an OkHttpClient with 30-second timeouts and a disk cache under the external cache
     * directory.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): OkHttpClient {
        val context = scope.androidApplication()
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(30L, TimeUnit.SECONDS)
        builder.readTimeout(30L, TimeUnit.SECONDS)
        // 10 MiB cache in the external cache directory
        builder.cache(Cache(File(context.externalCacheDir, "meteor"), 10485760L))
        // setting a cache clears the internal one
        return builder.build()
    }
}
