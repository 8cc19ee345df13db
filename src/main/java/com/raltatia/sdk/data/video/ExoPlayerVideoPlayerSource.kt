/*
 * Plays a VideoResource through ExoPlayer and reports playback to the VideoPlayerSource base
 * class. prepare builds the player on the given looper, attaches two listeners and starts
 * playback. Player state changes are mapped to PlayerState and forwarded to listener, and reaching
 * READY calls sendSuccessResult. The first rendered frame records events, stamps playerStartTimeMs
 * and schedules stopRepeatedCallback on timerHandler. release undoes prepare and frees both the
 * player and its surface.
 */
package com.raltatia.sdk.data.video

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.video.VideoListener
import com.raltatia.sdk.data.network.IpHostDetector
import com.raltatia.sdk.data.player.PlayerState
import com.raltatia.sdk.data.player.VideoPlayerSource
import com.raltatia.sdk.data.repository.DateTimeRepository
import com.raltatia.sdk.domain.event.EventRecorder
import java.util.concurrent.Executor
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import com.google.android.exoplayer2.MediaItem
import sdk.measurement.core.domain.video.VideoResource

class ExoPlayerVideoPlayerSource(
    private val context: Context,
    dateTimeRepository: DateTimeRepository,
    eventRecorder: EventRecorder,
    private val timerHandler: Handler,
    ipHostDetector: IpHostDetector,
    executor: Executor
) : VideoPlayerSource<SimpleExoPlayer>(dateTimeRepository, eventRecorder, timerHandler, ipHostDetector, executor) {

    private var player: SimpleExoPlayer? = null

    private var videoRenderer: com.google.android.exoplayer2.video.MediaCodecVideoRenderer? = null

    /**
     * Only onPlayerStateChanged and onPlayerError act; every other callback is an empty override.
     */
    private val playerEventListener = object : Player.EventListener {
        override fun onLoadingChanged(isLoading: Boolean) {}
        override fun onPositionDiscontinuity(reason: Int) {}
        override fun onRepeatModeChanged(repeatMode: Int) {}
        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
        override fun onSeekProcessed() {}
        override fun onTracksChanged(
            trackGroups: TrackGroupArray,
            trackSelections: TrackSelectionArray
        ) {
        }

        @Deprecated("Deprecated in Java")
        override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {}

        override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {}

        override fun onIsPlayingChanged(isPlaying: Boolean) {}

        // playWhenReady is ignored and only playbackState decides the outcome. For example,
        // STATE_BUFFERING maps to BUFFERING and calls onVideoBuffering, while an unrecognised code
        // maps to UNKNOWN and does nothing.
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_IDLE -> PlayerState.IDLE
                Player.STATE_BUFFERING -> PlayerState.BUFFERING
                Player.STATE_READY -> PlayerState.READY
                Player.STATE_ENDED -> PlayerState.ENDED
                else -> PlayerState.UNKNOWN
            }.let { playerState ->
                when (playerState) {
                    PlayerState.BUFFERING -> {
                        listener?.onVideoBuffering()
                    }
                    PlayerState.READY -> {
                        // This branch runs on every move into READY, including after a later
                        // buffering phase.
                        sendSuccessResult()
                    }
                    PlayerState.IDLE -> {
                        listener?.onVideoIdle()
                    }
                    PlayerState.ENDED -> {
                        listener?.onVideoEnded()
                    }
                    PlayerState.UNKNOWN -> {
                    }
                }
            }
        }

        // Errors go straight to listener. The player is not released here, so release still has to
        // be called.
        override fun onPlayerError(error: ExoPlaybackException) {
            listener?.onVideoError(error)
        }
    }

    /**
     * Only onRenderedFirstFrame does work; the size callbacks are empty.
     */
    private val playerVideoEventListener = object : VideoListener {
        override fun onVideoSizeChanged(
            width: Int,
            height: Int,
            unappliedRotationDegrees: Int,
            pixelWidthHeightRatio: Float
        ) {
        }

        // Both events are recorded first, then the playing check is sent, and only after that is
        // the start time taken.
        override fun onRenderedFirstFrame() {
            addEvent("VIDEO_STARTED")
            addEvent("FIRST_FRAME")

            sendPlayingCheckStatus()
            playerStartTimeMs = SystemClock.elapsedRealtime()

            // stopRepeatedCallback runs DELAY_IN_MILLIS, which is 1000 ms, after the first frame,
            // on timerHandler's thread.
            timerHandler.postDelayed(stopRepeatedCallback, DELAY_IN_MILLIS)
        }

        override fun onSurfaceSizeChanged(width: Int, height: Int) {
        }
    }

    /**
     * The render target is kept in a field so release can free it after the player.
     */
    private var surface: Surface? = null

    override fun prepare(resource: VideoResource, looper: Looper) {
        // Building with this looper makes the player deliver its listener callbacks on that
        // looper's thread.
        val exoPlayer = SimpleExoPlayer.Builder(context).setLooper(looper).build()
        exoPlayer.addListener(playerEventListener)
        exoPlayer.addVideoListener(playerVideoEventListener)
        // An off-screen SurfaceTexture gives the decoder a render target with no visible view, so
        // frames are drawn and onRenderedFirstFrame can fire.
        surface = Surface(SurfaceTexture(0))
        exoPlayer.setVideoSurface(surface)
        exoPlayer.setMediaItem(MediaItem.fromUri(resource.url))
        exoPlayer.prepare()
        // Playback starts by itself once the player is ready, so no separate play call is needed.
        exoPlayer.playWhenReady = true
        player = exoPlayer
    }

    /**
     * Listeners are removed before the player is released, so no further callbacks arrive. The
     * null-safe calls make this a no-op when prepare never ran or release already ran.
     */
    override fun release() {
        player?.removeListener(playerEventListener)
        player?.removeVideoListener(playerVideoEventListener)
        player?.release()
        player = null
        surface?.release()
        surface = null
    }

    companion object {

        private const val DELAY_IN_MILLIS = 1000L
    }
}
