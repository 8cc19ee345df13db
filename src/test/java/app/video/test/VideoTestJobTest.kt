package app.video.test

import android.content.ContentValues
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import app.measurement.TypedInstruction
import app.sdk.measurement.DatabaseManager
import app.telephony.measurement.MeasurementType
import app.telephony.util.PrefsProvider
import com.raltatia.sdk.data.network.NetworkStateListener
import com.raltatia.sdk.data.player.VideoPlayerSource
import com.raltatia.sdk.data.repository.AnalyticsRecorder
import com.raltatia.sdk.data.video.ExoPlayerVideoPlayerSource
import com.raltatia.sdk.domain.event.ResultsNotifier
import common.model.TestConfig
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSystemClock
import sdk.collector.core.endpoint.UrlProvider
import sdk.collector.core.measurement.VideoResult
import sdk.measurement.core.common.crash.CrashReporter
import sdk.measurement.core.data.job.result.VideoResults
import sdk.measurement.core.domain.job.JobConfig
import sdk.measurement.core.domain.job.JobIdFactory
import sdk.measurement.core.domain.job.JobListener
import sdk.measurement.core.domain.repository.SharedJobDataRepository
import sdk.measurement.core.domain.video.HeadlessVideoPlayer
import sdk.measurement.core.domain.video.VideoResource
import sdk.measurement.core.domain.video.VideoResourceFetcher
import sdk.measurement.core.domain.video.VideoRoutine
import sdk.measurement.core.domain.video.VideoTestResultProcessor
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class VideoTestJobTest {
    private lateinit var server: StubServer
    private val outcomes = ArrayList<Any>()

    // clip-timestamped (70 %) is listed first; sorted by percentage, missing-timestamped (30 %) covers 1..30
    private val twoTests = """[{"name":"clip-timestamped","url":"","percentage":70},
        {"name":"missing-timestamped","url":"","percentage":30}]"""

    @Before
    fun setUp() {
        server = StubServer.start(0, 0)
        PrefsProvider.instance.preferences.edit().putString("server_url", server.baseUrl()).commit()
        // Robolectric's MediaCodec with an H.264 decoder that passes the samples through
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "video/avc") }
        val level = CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel62 }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setProfileLevels(arrayOf(level))
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
        ShadowMediaCodec.addDecoder("test.avc", ShadowMediaCodec.CodecConfig(10000, 10000) { input, output -> output.put(input) })
    }

    @After
    fun tearDown() = server.stop()

    /** Runs [block] on a thread of its own while the device clock moves on, calling [tick] meanwhile. */
    private fun drive(tick: () -> Unit = {}, block: () -> Unit) {
        val thread = Thread(block).apply { start() }
        while (thread.isAlive) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10))
            tick()
            Thread.sleep(10)
        }
    }

    private fun runJob(tests: String, length: Long, seed: Long, tick: (VideoTestJob?) -> Unit = {}, detached: Boolean = false) {
        var job: VideoTestJob? = null
        drive({ tick(job) }) {
            Looper.prepare()
            val urls = UrlProvider.create(PrefsProvider.instance)
            val processor = VideoTestResultProcessor()
            val source = ExoPlayerVideoPlayerSource(RuntimeEnvironment.getApplication(), AnalyticsRecorder(), ResultsNotifier(),
                Handler(Looper.myLooper()!!), NetworkStateListener(), Executors.newSingleThreadExecutor())
            // detached: the player reports to a processor the job does not listen to, so no result ever arrives
            val player = HeadlessVideoPlayer(source, if (detached) VideoTestResultProcessor() else processor)
            val created = VideoTestJob(VideoResourceFetcher(urls, CrashReporter()), SharedJobDataRepository(), processor,
                player, CrashReporter(), JobIdFactory())
            created.jobConfig = JobConfig(TestConfig(JSONObject("""{"video_config":{"test_length":$length,"tests":$tests}}""")))
            created.jobListener = object : JobListener {
                override fun onError(jobType: String, error: String) { outcomes.add("$jobType:$error") }
                override fun onResult(jobType: String, result: VideoResults) { outcomes.add(result) }
            }
            job = created
            created.runTest(seed, "video", urls.uploadUrl(), false)
        }
    }

    @Test
    fun videoTestJobPlaysPickedTestForItsLength() {
        runJob(twoTests, 1500, seed = 1) // 86 > 30: clip-timestamped (2 s long)
        val result = outcomes.single() as VideoResults.NewVideoResult
        assertEquals("NEW_VIDEO", result.jobType)
        assertEquals("NEW_VIDEO-video", result.jobName)
        assertEquals(server.baseUrl() + "upload", result.dataEndpoint)
        assertTrue(result.initialisationTime in 0..result.testDuration)
        assertTrue(result.testDuration in 1500..1999)
        assertTrue(result.bufferingCount >= 1)
        assertEquals("ExoPlayer", result.platformName)
        assertEquals("localhost", result.host)
        assertTrue(result.ip.isNotEmpty())
        for (event in listOf("READY@", "VIDEO_STARTED@", "FIRST_FRAME@", "PLAYING@")) assertTrue(result.events.contains(event))
    }

    @Test
    fun playerSourceMapsPlayerEventsAndReleasesPlayer() {
        val calls = ArrayList<String>()
        var source: ExoPlayerVideoPlayerSource? = null
        drive {
            Looper.prepare()
            val created = ExoPlayerVideoPlayerSource(RuntimeEnvironment.getApplication(), AnalyticsRecorder(), ResultsNotifier(),
                Handler(Looper.myLooper()!!), NetworkStateListener(), Executors.newSingleThreadExecutor())
            source = created
            created.listener = object : VideoPlayerSource.Listener {
                override fun onVideoBuffering() { calls.add("buffering") }
                override fun onVideoIdle() { calls.add("idle") }
                override fun onVideoReady() { calls.add("ready") }
                override fun onVideoError(e: Exception) { calls.add("error"); Looper.myLooper()!!.quitSafely() }
                override fun onVideoEnded() { calls.add("ended"); created.release(); Looper.myLooper()!!.quitSafely() }
            }
            val url = server.baseUrl() + "video/clip-timestamped"
            created.url = url
            created.prepare(VideoResource(url, 5000, VideoRoutine.TIMESTAMPED), Looper.myLooper()!!)
            Looper.loop()
        }
        assertEquals(listOf("buffering", "ready", "ended"), calls.distinct())
        val events = source!!.events()
        for (event in listOf("READY@", "VIDEO_STARTED@", "FIRST_FRAME@", "PLAYING@", "PLAYING_CHECK_DONE@")) assertTrue(events.contains(event))
        assertEquals("localhost", source!!.host())
        assertTrue(source!!.playerStartTimeMs > 0)
        val playbackThreads = { Thread.getAllStackTraces().keys.count { it.name == "ExoPlayer:Playback" } }
        repeat(50) { if (playbackThreads() > 0) Thread.sleep(20) }
        assertEquals(0, playbackThreads())
    }

    @Test
    fun videoTaskWritesRowOfItsTestConfiguration() {
        val config = JSONObject(File("stubs/data/config.json").readText()).getJSONObject("test_configs").getJSONObject("video_standard")
        val task = MeasurementType.CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST.measurement
        val instruction = TypedInstruction(MeasurementType.CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST, true, TestConfig(config))
        instruction.routineName = "video"
        drive { task.perform(instruction) }
        val result = task.retrieveResult() as VideoResult
        DatabaseManager.getInstance()
        DatabaseManager.database.insert("core_x_raltatia_exoplayer_videotest", null, result.toContentValues(ContentValues()))
        DatabaseManager.database.rawQuery("select PLATFORM, HOST, TEST_DURATION from core_x_raltatia_exoplayer_videotest", null).use {
            assertTrue(it.moveToFirst())
            assertEquals("ExoPlayer", it.getString(0))
            assertEquals("localhost", it.getString(1))
            assertTrue(it.getLong(2) >= 1000)
        }
    }

    @Test
    fun seedPickingMissingClipGivesPlayerError() {
        runJob(twoTests, 10000, seed = 2) // 9 <= 30: missing-timestamped, answered 404
        assertEquals(listOf<Any>("NEW_VIDEO:unknown"), outcomes)
    }

    @Test
    fun interruptionAndTimeoutGiveError() {
        runJob(twoTests, 5000, seed = 1, tick = { it?.interruptTest(1, "video") })
        runJob(twoTests, 1000, seed = 1, detached = true)
        assertEquals(listOf<Any>("NEW_VIDEO:unknown", "NEW_VIDEO:unknown"), outcomes)
    }
}
