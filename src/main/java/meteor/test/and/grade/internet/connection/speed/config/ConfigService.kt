/*
 * Reads the use_new_sdk flag from app preferences, true when it is unset.
 */
package meteor.test.and.grade.internet.connection.speed.config

import meteor.test.and.grade.internet.connection.speed.settings.AppSettings

class ConfigService(private val appSettings: AppSettings) {
    fun useNewSdk(): Boolean = appSettings.getPreferences().getBoolean("use_new_sdk", true)
}
