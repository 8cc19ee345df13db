package meteor.test.and.grade.internet.connection.speed.features.tracking

import android.util.Log

/** Analytics stand-in: there is no analytics service; events go to the log. */
class EventTracker {
    fun track(name: String, value: Any?) {
        // Logged at debug level as name=value.
        Log.d("EventTracker", "$name=$value")
    }
}
