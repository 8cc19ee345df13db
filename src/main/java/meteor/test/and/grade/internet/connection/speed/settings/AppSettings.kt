/*
 * Gives one shared instance whose getPreferences opens the preferences file named after the
 * package plus "_preferences". It reads the global application context on each call, so that
 * context must be set before the first call.
 */
package meteor.test.and.grade.internet.connection.speed.settings

import android.content.Context
import android.content.SharedPreferences
import core.util.AppContext

class AppSettings private constructor() {
    fun getPreferences(): SharedPreferences =
        AppContext.context.getSharedPreferences(AppContext.context.packageName + "_preferences", Context.MODE_PRIVATE)

    companion object {
        private val instance = AppSettings()

        @JvmStatic
        fun getInstance(): AppSettings = instance
    }
}
