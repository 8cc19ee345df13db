package com.raltatia.sdk.domain.event

/** Records the player events of one test, in order. */
class EventRecorder {
    private val recorded = ArrayList<String>()

    @Synchronized
    fun record(event: String, timeMs: Long) {
        // Each entry reads event@time, for example play@1200; events() joins them with commas.
        recorded.add("$event@$timeMs")
    }

    @Synchronized
    fun events(): String = recorded.joinToString(",")
}
