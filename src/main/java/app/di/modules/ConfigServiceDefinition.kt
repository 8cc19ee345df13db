package app.di.modules

import meteor.test.and.grade.internet.connection.speed.config.ConfigService
import meteor.test.and.grade.internet.connection.speed.settings.AppSettings
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ConfigServiceDefinition : Function2<Scope, DefinitionParameters, ConfigService> {
    /**
     * A new ConfigService on each invocation; resolution fails when no AppSettings binding exists.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): ConfigService {
        // Needs the AppSettings binding from AppSettingsDefinition, and SdkSwitchManager in turn needs
        // this service.
        return ConfigService(
            scope.get(AppSettings::class, null, null)
        )
    }
}
