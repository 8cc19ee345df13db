package app.di.modules

import meteor.test.and.grade.internet.connection.speed.settings.AppSettings

object ConfigDefinition : Function2<r.a.c.m.a, r.a.c.j.a, Any> {
    override fun invoke(scope: r.a.c.m.a, params: r.a.c.j.a): Any {
        // Exposes the getInstance() object so ConfigService and SdkSwitchManager can resolve
        // AppSettings.
        return AppSettings.getInstance()
    }
}
