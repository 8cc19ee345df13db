/*
 * Session store that holds the application and an id range.
 */
package meteor.test.and.grade.internet.connection.data

import android.app.Application

data class IdRange(val start: Int, val end: Int)

interface SessionStore

class Repository(val application: Application, val range: IdRange) : SessionStore
