/*
 * Koin definitions for two `SdkConfig` instances that differ only in key and version string and
 * share one private implementation. Each instance stores its enabled flag in the app preferences
 * under its own key, so the two never overwrite each other. Initialising also sends
 * `REFRESH_BASE_ROUTINES` to the event monitor.
 */
package app.di.modules

import android.content.Context
import app.schedule.EventMonitor
import meteor.test.and.grade.internet.connection.speed.sdk.SdkConfig
import meteor.test.and.grade.internet.connection.speed.settings.AppSettings
import org.koin.android.ext.koin.androidContext
import org.koin.core.definition.Definition
import sdk.collector.core.measurement.state.CollectionState

object SdkConfigDefinitions {
    val oldSdk: Definition<SdkConfig> = { CollectorSdk(androidContext(), "sdk_old", "3.78.0") }
    val newSdk: Definition<SdkConfig> = { CollectorSdk(androidContext(), "sdk_new", "4.0.25") }

    /** Both SDKs drive the same collection engine; the key keeps their state apart. */
    private class CollectorSdk(private val context: Context, private val key: String, private val version: String) : SdkConfig {
        private fun prefs() = AppSettings.getInstance().getPreferences()

        override fun initialise() {
            // The preference is written with `apply`, which updates memory at once and writes to
            // disk later. The refresh event is then queued on the task executor rather than run
            // here.
            prefs().edit().putBoolean(key + "_enabled", true).apply()
            EventMonitor.deliver(EventMonitor.Event.REFRESH_BASE_ROUTINES, null)
        }

        override fun enableDataCollection() {
            // Sets the shared collection state first, then runs the same steps as `initialise`.
            CollectionState.getInstance().setState(1)
            initialise()
        }

        /**
         * Reads false until `initialise` or `enableDataCollection` has run for this key, and again
         * after `disable`.
         */
        override fun isEnabled(): Boolean = prefs().getBoolean(key + "_enabled", false)

        override fun disable() {
            prefs().edit().putBoolean(key + "_enabled", false).apply()
        }

        /**
         * Matches a process name made of the package name, a colon and the key; for example,
         * package `pkg` with key `sdk_new` gives "pkg:sdk_new".
         */
        override fun ownsProcess(processName: String): Boolean = processName == context.packageName + ":" + key

        override fun getVersion(): String = version
    }
}
