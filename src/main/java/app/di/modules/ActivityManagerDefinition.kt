/*
 * Resolves the system ActivityManager from the application for Koin, which AppModule keeps as a
 * single and SdkSwitchManagerDefinition injects.
 */
package app.di.modules

import android.app.ActivityManager
import android.content.Context
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ActivityManagerDefinition : Function2<Scope, DefinitionParameters, ActivityManager> {
    override fun invoke(scope: Scope, params: DefinitionParameters): ActivityManager {
        // The cast throws if the service is absent or of another type, so resolution fails.
        return scope.androidApplication().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    }
}
