/*
 * Writes each reported message to the Android error log under one fixed tag.
 */
package sdk.measurement.core.common.crash

import android.util.Log

class CrashReporter {
    fun report(message: String) {
        Log.e("CrashReporter", message)
    }
}
