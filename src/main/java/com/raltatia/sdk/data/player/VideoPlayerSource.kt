/*
 * Base for a video player of type T that logs timed events and reports to a listener. Each event
 * goes to EventRecorder with the elapsed-realtime milliseconds from DateTimeRepository. events()
 * returns them joined, as in PLAYING@1200,PLAYING_CHECK_DONE@5200. The first PLAYING event also
 * starts a single lookup of the URL's host and IP on the executor.
 */
package com.raltatia.sdk.data.player

import android.os.Handler
import android.os.Looper
import com.raltatia.sdk.data.network.IpHostDetector
import com.raltatia.sdk.data.repository.DateTimeRepository
import com.raltatia.sdk.domain.event.EventRecorder
import java.util.concurrent.Executor
import sdk.measurement.core.domain.video.VideoResource

/** A player of type [T] whose events are recorded and passed on to [listener]. */
abstract class VideoPlayerSource<T>(
    private val dateTimeSource: DateTimeRepository,
    private val eventRecorder: EventRecorder,
    private val handler: Handler,
    private val ipHostDetector: IpHostDetector,
    private val executor: Executor
) {
    var listener: Listener? = null
    var url: String = ""
    var playerStartTimeMs: Long = 0
    /**
     * Written on the executor thread and read through host() and ip(); volatile makes the result
     * visible. Both stay empty until the lookup ends.
     */
    @Volatile private var host = ""
    @Volatile private var ip = ""
    private var hostRequested = false

    val stopRepeatedCallback = Runnable { addEvent("PLAYING_CHECK_DONE") }

    fun sendSuccessResult() {
        eventRecorder.record("READY", dateTimeSource.now())
        listener?.onVideoReady()
    }

    fun addEvent(name: String) {
        eventRecorder.record(name, dateTimeSource.now())
    }

    fun sendPlayingCheckStatus() {
        addEvent("PLAYING")
        if (!hostRequested) {
            hostRequested = true
            // Captures url now, so a later change does not alter the lookup.
            val target = url
            executor.execute {
                host = ipHostDetector.host(target)
                ip = ipHostDetector.ip(target)
            }
        }
    }

    fun events(): String = eventRecorder.events()

    fun host(): String = host

    fun ip(): String = ip

    abstract fun prepare(resource: VideoResource, looper: Looper)

    abstract fun release()

    interface Listener {
        fun onVideoBuffering()
        fun onVideoIdle()
        fun onVideoEnded()
        fun onVideoError(e: Exception)
        fun onVideoReady()
    }
}
