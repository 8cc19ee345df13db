/*
 * Application entry point. It sets the static context, restarts Koin with the app modules, then
 * calls killOtherSdkProcess on the SdkSwitchManager from Koin.
 */
package meteor.test.and.grade.internet.connection.speed

import android.content.Context
import app.di.AppModuleHolder
import app.di.modules.AppModule
import core.util.AppContext
import meteor.test.and.grade.internet.connection.speed.search.SdkSwitchManager
import org.koin.android.ext.android.get
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

open class Application : android.app.Application() {
    override fun onCreate() {
        // Set before super.onCreate so that code reading AppContext.context during startup finds
        // it.
        AppContext.context = this
        super.onCreate()
        // startKoin fails while Koin is already running, so any earlier instance is stopped first.
        stopKoin()
        startKoin {
            androidContext(this@Application)
            modules(AppModule.module, AppModuleHolder.module)
        }
        get<SdkSwitchManager>().killOtherSdkProcess()
    }

    companion object {
        @JvmStatic
        fun getAppContext(): Context = AppContext.context
    }
}
