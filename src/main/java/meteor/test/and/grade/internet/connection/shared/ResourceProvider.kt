/*
 * Holds a Context handed in at construction.
 */
package meteor.test.and.grade.internet.connection.shared

import android.content.Context

class ResourceProvider(val context: Context)
