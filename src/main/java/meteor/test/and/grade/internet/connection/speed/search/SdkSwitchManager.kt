/*
 * Chooses between two SdkConfig instances according to ConfigService and keeps only the chosen one
 * running. currentSdk asks the picker on every call, so a changed answer takes effect at the next
 * call.
 */
package meteor.test.and.grade.internet.connection.speed.search

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Process
import meteor.test.and.grade.internet.connection.speed.config.ConfigService
import meteor.test.and.grade.internet.connection.speed.settings.AppSettings
import meteor.test.and.grade.internet.connection.speed.sdk.SdkConfig

class SdkSwitchManager(
    private val context: Context,
    private val activityManager: ActivityManager,
    private val preferencesManager: AppSettings,
    private val oldSdk: SdkConfig,
    private val newSdk: SdkConfig,
    private val sdkPicker: ConfigService

) {

    /**
     * A no-argument Handler binds to the looper of the constructing thread, so this object must be
     * created on a thread with a looper, and the kill tasks run on that thread.
     */
    private val handler: Handler = Handler()

    fun currentSdk(): SdkConfig {
        return if (sdkPicker.useNewSdk())
            newSdk
        else oldSdk
    }

    /**
     * Consent is saved in preferences before collection is enabled on whichever SDK is current.
     */
    fun agreeToDataCollection() {
        preferencesManager.getPreferences()
            .edit()
            .putBoolean("pref_has_user_agreed_to_collect_data", true)
            .apply()
        currentSdk().enableDataCollection()
    }

    /**
     * Initialises the chosen SDK first, then disables and stops the other one only if it is still
     * enabled.
     */
    fun killOtherSdkProcess() {
        currentSdk().initialise()
        if (sdkPicker.useNewSdk() && oldSdk.isEnabled()) {
            oldSdk.disable()
            killSdkProcessIfRunning(oldSdk)
        } else if (!sdkPicker.useNewSdk() && newSdk.isEnabled()) {
            newSdk.disable()
            killSdkProcessIfRunning(newSdk)
        }
    }

    class KillProcessTask(private val info: ActivityManager.RunningAppProcessInfo) : Runnable {

        override fun run() {
            Process.killProcess(info.pid)
        }
    }

    /**
     * Schedules a kill for the first matching process only, 2000 ms later, and returns. A null
     * process list means nothing happens.
     */
    fun killSdkProcessIfRunning(sdk: SdkConfig) {
        activityManager.runningAppProcesses?.forEach { processInfo: ActivityManager.RunningAppProcessInfo ->
            if (sdk.ownsProcess(processInfo.processName)) {
                val runnable = KillProcessTask(processInfo)
                handler.postDelayed(runnable, 2000)
                return
            }
        }
    }
}
