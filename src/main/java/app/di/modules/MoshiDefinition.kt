package app.di.modules

import com.squareup.moshi.Moshi
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object MoshiDefinition : Function2<Scope, DefinitionParameters, Moshi> {
    /**
     * No custom adapters are registered; each invocation builds a fresh instance.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): Moshi {
        // Nothing is configured before construction, unlike the OkHttpClient.
        return Moshi.Builder().build()
    }
}
