/*
 * Answers permission questions from three sources: location permission from the shared
 * `SettingsFlags` instance, other permissions from EasyPermissions against the stored context, and
 * the rationale question from the fragment.
 */
package app.permission

import android.content.Context
import androidx.fragment.app.Fragment
import app.sdk.core.settings.SettingsFlags
import pub.devrel.easypermissions.EasyPermissions

class PermissionStore(private val context: Context) {
    fun hasLocationPermission(): Boolean = SettingsFlags.Holder.INSTANCE.hasLocationPermission()

    /**
     * EasyPermissions returns true only when every listed permission is granted.
     */
    fun hasPermissions(vararg perms: String): Boolean = EasyPermissions.hasPermissions(context, *perms)

    fun shouldShowRationale(fragment: Fragment, permission: String): Boolean =
        fragment.shouldShowRequestPermissionRationale(permission)
}
