package app.di.modules

import android.app.ActivityManager
import meteor.test.and.grade.internet.connection.speed.search.SdkSwitchManager
import meteor.test.and.grade.internet.connection.speed.config.ConfigService
import meteor.test.and.grade.internet.connection.speed.sdk.SdkConfig
import meteor.test.and.grade.internet.connection.speed.settings.AppSettings

/**
 * Every dependency is resolved from the scope. Both SdkConfig lookups use the same type, so only
 * the qualifier strings tell the old and new configurations apart.
 */
object AppServiceDefinition : Function2<r.a.c.m.a, r.a.c.j.a, Any> {
    override fun invoke(scope: r.a.c.m.a, params: r.a.c.j.a): Any {
        val context = m.c.a.t.h.b(scope)
        val activityManager =
            scope.a(ActivityManager::class, null, null) as ActivityManager
        val appSettings = scope.a(AppSettings::class, null, null) as AppSettings
        // "OLD_SDK" and "NEW_SDK" must match the qualifiers registered in AppModule.
        val oldSdk = scope.a(SdkConfig::class, r.a.c.k.b("OLD_SDK"), null) as SdkConfig
        val newSdk = scope.a(SdkConfig::class, r.a.c.k.b("NEW_SDK"), null) as SdkConfig
        val configService = scope.a(ConfigService::class, null, null) as ConfigService
        return SdkSwitchManager(
            context,
            activityManager,
            appSettings,
            oldSdk,
            newSdk,
            configService
        )
    }
}
