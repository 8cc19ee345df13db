/*
 * Assembles the SdkSwitchManager single from the context and five other bindings: ActivityManager,
 * AppSettings, both qualified SdkConfig entries and ConfigService. Each lookup returns, or creates
 * on first use, the single registered in AppModule, so every one of these bindings must exist
 * before this one is first requested.
 */
package app.di.modules

import android.app.ActivityManager
import meteor.test.and.grade.internet.connection.speed.search.SdkSwitchManager
import meteor.test.and.grade.internet.connection.speed.config.ConfigService
import meteor.test.and.grade.internet.connection.speed.sdk.SdkConfig
import meteor.test.and.grade.internet.connection.speed.settings.AppSettings
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

object SdkSwitchManagerDefinition : Function2<Scope, DefinitionParameters, SdkSwitchManager> {
    override fun invoke(scope: Scope, params: DefinitionParameters): SdkSwitchManager {
        val context = scope.androidContext()
        val activityManager =
            scope.get(ActivityManager::class, null, null)
        val appSettings = scope.get(AppSettings::class, null, null)
        // AppModule binds SdkConfig only under these two qualifiers, so a null qualifier would
        // find nothing, and swapping the names would pass the old config as newSdk.
        val oldSdk = scope.get(SdkConfig::class, named("OLD_SDK"), null)
        val newSdk = scope.get(SdkConfig::class, named("NEW_SDK"), null)
        // ConfigService resolves the same AppSettings single, so both objects share it.
        val configService = scope.get(ConfigService::class, null, null)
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
