/*
 * Only holds the Context it is given, exposed as a property.
 */
package meteor.test.and.grade.internet.connection.speed.storage.preferences

import android.content.Context

class PreferencesStore(val context: Context)
