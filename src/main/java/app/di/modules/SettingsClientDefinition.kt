/*
 * Hands Koin a Google Play services SettingsClient, through which location settings can be
 * checked; AppModule keeps one per container, and the definition parameters are ignored.
 */
package app.di.modules

import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.SettingsClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object SettingsClientDefinition : Function2<Scope, DefinitionParameters, SettingsClient> {
    override fun invoke(scope: Scope, params: DefinitionParameters): SettingsClient {
        // Built from the scope's context and registered in AppModule under SettingsClient.
        return LocationServices.getSettingsClient(scope.androidContext())
    }
}
