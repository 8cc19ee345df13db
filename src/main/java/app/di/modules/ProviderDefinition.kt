package app.di.modules

import meteor.test.and.grade.internet.connection.speed.config.ConfigService
import meteor.test.and.grade.internet.connection.speed.settings.AppSettings

object ProviderDefinition : Function2<r.a.c.m.a, r.a.c.j.a, Any> {
    override fun invoke(scope: r.a.c.m.a, params: r.a.c.j.a): Any {
        // Needs the AppSettings binding from ConfigDefinition, and SdkSwitchManager in turn needs
        // this service.
        return ConfigService(
            scope.a(AppSettings::class, null, null) as AppSettings
        )
    }
}
