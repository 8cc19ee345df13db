/*
 * Measures one video playback. initialise makes the player the source's listener, starts
 * preparation and schedules the end after the test length; play then runs the looper. Source
 * callbacks add up start-up time, stall time and stall count. Each ready state sends a snapshot to
 * the processor as progress, and end sends the final snapshot once, then quits the looper.
 */
package sdk.measurement.core.domain.video

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.raltatia.sdk.data.player.VideoPlayerSource

/** Plays a video without a view for the test length and hands the measured values to [processor]. */
class HeadlessVideoPlayer(
    private val source: VideoPlayerSource<*>,
    private val processor: VideoTestResultProcessor
) : VideoPlayerSource.Listener {

    private var looper: Looper? = null
    private var handler: Handler? = null
    private var startMs = 0L
    /**
     * -1 means not yet ready. If it is still -1 at the end, end reports the run as interrupted.
     */
    private var initialisationTime = -1L
    /**
     * -1 means not buffering; otherwise it holds the elapsed-realtime start of the current stall.
     */
    private var bufferingStartMs = -1L
    private var bufferingTime = 0L
    private var bufferingCount = 0
    private var ended = false

    fun initialise(resource: VideoResource, looper: Looper) {
        this.looper = looper
        val handler = Handler(looper)
        this.handler = handler
        source.listener = this
        source.url = resource.url
        startMs = SystemClock.elapsedRealtime()
        source.prepare(resource, looper)
        // Ends the test normally once testLength ms have passed since initialise, unless end has
        // already run.
        handler.postDelayed({ end(false) }, resource.testLength)
    }

    /** Runs the looper of [initialise] on this thread until the test ends. */
    fun play() {
        // If the test has already ended, returns at once instead of entering the loop.
        if (!ended) Looper.loop()
    }

    fun interrupt() {
        // Posted so that end runs on the looper's thread. Before initialise, handler is null and
        // nothing happens.
        handler?.post { end(true) }
    }

    override fun onVideoBuffering() {
        // Counts a stall only on entering it; repeated buffering callbacks during one stall
        // neither restart the clock nor raise the count.
        if (bufferingStartMs < 0) {
            bufferingStartMs = SystemClock.elapsedRealtime()
            bufferingCount++
        }
    }

    override fun onVideoIdle() {
        stopBuffering()
    }

    override fun onVideoEnded() {
        end(false)
    }

    override fun onVideoError(e: Exception) {
        end(true)
    }

    override fun onVideoReady() {
        stopBuffering()
        // Only the first ready state sets the start-up time. Example: preparing at elapsed 1000 ms
        // and first ready at 1800 gives 800; readiness after later stalls keeps 800.
        if (initialisationTime < 0) initialisationTime = SystemClock.elapsedRealtime() - startMs
        processor.newData(data())
    }

    private fun stopBuffering() {
        if (bufferingStartMs >= 0) {
            bufferingTime += SystemClock.elapsedRealtime() - bufferingStartMs
            bufferingStartMs = -1
        }
    }

    private fun data() = VideoTestData(
        initialisationTime, bufferingTime, bufferingCount, source.events(), Platform("ExoPlayer"),
        source.host(), source.ip(), SystemClock.elapsedRealtime() - startMs
    )

    private fun end(interrupted: Boolean) {
        // Guard so that the timer, an error, the natural end and interrupt produce only one
        // report.
        if (ended) return
        ended = true
        // Closes any open stall, so its time is in the final snapshot.
        stopBuffering()
        val data = data()
        source.release()
        // A run that never became ready is reported as interrupted, even when the timer ended it.
        if (interrupted || initialisationTime < 0) processor.interrupted(data) else processor.complete(data)
        // quitSafely lets messages already due run first, then the loop in play returns.
        looper?.quitSafely()
    }
}
