/*
 * Exposes the object from AppSettings.getInstance() to Koin as a single that both ConfigService
 * and SdkSwitchManager receive.
 */
package app.di.modules

import meteor.test.and.grade.internet.connection.speed.settings.AppSettings
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object AppSettingsDefinition : Function2<Scope, DefinitionParameters, AppSettings> {
    override fun invoke(scope: Scope, params: DefinitionParameters): AppSettings {
        return AppSettings.getInstance()
    }
}
