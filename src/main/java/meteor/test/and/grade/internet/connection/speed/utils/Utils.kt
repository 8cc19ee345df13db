/*
 * Reads the app's version name from the package manager and returns an empty string when the
 * package info has none.
 */
package meteor.test.and.grade.internet.connection.speed.utils

import android.content.Context

object Utils {
    @JvmStatic
    fun getVersionNameFromManifest(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
