/*
 * Runs the video test job end to end against a local stub HTTP server, with Robolectric's
 * MediaCodec given an H.264 decoder that copies input to output. Each job or player is built on a
 * worker thread that prepares its own Looper, while drive() advances the shadow clock from the
 * test thread and calls a tick hook until the worker ends. Job outcomes reach the outcomes list
 * through a JobListener: errors as "jobType:error" strings and results as VideoResults objects.
 * Other tests check ExoPlayerVideoPlayerSource on its own and the database row that
 * InstructionRunner writes for a configured video task.
 */
package app.video.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.Cursor;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.raltatia.sdk.data.network.IpHostDetector;
import com.raltatia.sdk.data.player.VideoPlayerSource;
import com.raltatia.sdk.data.repository.DateTimeRepository;
import com.raltatia.sdk.data.video.ExoPlayerVideoPlayerSource;
import com.raltatia.sdk.domain.event.EventRecorder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import app.measurement.TypedInstruction;
import app.runner.InstructionRunner;
import app.sdk.measurement.DatabaseManager;
import app.telephony.measurement.MeasurementType;
import app.telephony.util.PrefsProvider;
import common.model.TestConfig;
import core.util.AppContext;
import sdk.collector.core.endpoint.UrlProvider;
import sdk.measurement.core.common.crash.CrashReporter;
import sdk.measurement.core.data.job.result.VideoResults;
import sdk.measurement.core.domain.job.JobConfig;
import sdk.measurement.core.domain.job.JobIdFactory;
import sdk.measurement.core.domain.job.JobListener;
import sdk.measurement.core.domain.repository.SharedJobDataRepository;
import sdk.measurement.core.domain.video.HeadlessVideoPlayer;
import sdk.measurement.core.domain.video.VideoResource;
import sdk.measurement.core.domain.video.VideoResourceFetcher;
import sdk.measurement.core.domain.video.VideoRoutine;
import sdk.measurement.core.domain.video.VideoTestResultProcessor;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoTestJobTest {
    // clip-timestamped (70 %) is listed first; sorted by percentage, missing-timestamped (30 %) covers 1..30
    private static final String TWO_TESTS = "[{\"name\":\"clip-timestamped\",\"url\":\"\",\"percentage\":70},"
            + "{\"name\":\"missing-timestamped\",\"url\":\"\",\"percentage\":30}]";
    private StubServer server;
    /**
     * Filled in call order by the job listener, across every runJob call in one test.
     */
    private final List<Object> outcomes = new ArrayList<>();
    /**
     * volatile because the worker thread publishes the job and the test thread reads it in the
     * tick hook.
     */
    private volatile VideoTestJob job;

    @Before
    public void setUp() throws Exception {
        AppContext.context = RuntimeEnvironment.getApplication();
        // Clears the static database handle so that DatabaseManager.getInstance() in the database
        // test is the call that sets it again.
        DatabaseManager.database = null;
        server = StubServer.start(0, 0);
        // Points the stored server URL at the stub, so the upload endpoint built by UrlProvider is
        // expected to be the stub's base URL plus "upload".
        PrefsProvider.instance.getPreferences().edit().putString("server_url", server.baseUrl()).commit();
        // Robolectric's MediaCodec with an H.264 decoder that passes the samples through
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "video/avc");
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileHigh;
        level.level = CodecProfileLevel.AVCLevel62;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setProfileLevels(new CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        // The decoder lambda copies each input buffer straight to the output buffer, so samples
        // come out as they went in.
        ShadowMediaCodec.addDecoder("test.avc", new ShadowMediaCodec.CodecConfig(10000, 10000, (in, out) -> out.put(in)));
    }

    @After
    public void tearDown() {
        // Stops the stub after every test, whatever the outcome.
        server.stop();
    }

    /** Runs block on a thread of its own while the device clock moves on, calling tick meanwhile; fails after 60 s. */
    private static void drive(Runnable tick, Runnable block) throws InterruptedException {
        Thread thread = new Thread(block);
        // The deadline uses nanoTime, real elapsed time, because the shadow clock is moved by this
        // loop itself.
        long deadline = System.nanoTime() + 60_000_000_000L;
        thread.start();
        while (thread.isAlive()) {
            if (System.nanoTime() > deadline) {
                // Interrupting first asks the worker to stop before the test fails.
                thread.interrupt();
                fail("block still running after 60 s");
            }
            // Every 10 ms of real sleep advances the device clock by 10 ms, so timeouts measured
            // on that clock progress while the worker waits.
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            tick.run();
            Thread.sleep(10);
        }
    }

    /**
     * Binds its Handler to the calling thread's Looper, so it must be called on a thread that has
     * already prepared one.
     */
    private static ExoPlayerVideoPlayerSource newSource() {
        return new ExoPlayerVideoPlayerSource(RuntimeEnvironment.getApplication(), new DateTimeRepository(),
                new EventRecorder(), new Handler(Looper.myLooper()), new IpHostDetector(),
                Executors.newSingleThreadExecutor());
    }

    /** detached: the player reports to a processor the job does not listen to, so no result reaches it. */
    private void runJob(long length, long seed, Consumer<VideoTestJob> tick, boolean detached) throws Exception {
        // Cleared before each run so the tick hook sees null until this run's job exists.
        job = null;
        drive(() -> tick.accept(job), () -> {
            // Prepares this worker thread's Looper, which newSource needs for its Handler.
            Looper.prepare();
            UrlProvider urls = UrlProvider.create(PrefsProvider.instance);
            VideoTestResultProcessor processor = new VideoTestResultProcessor();
            // When detached, the player reports to a second processor, so the job's own processor
            // never hears from it.
            HeadlessVideoPlayer player = new HeadlessVideoPlayer(newSource(), detached ? new VideoTestResultProcessor() : processor);
            VideoTestJob created = new VideoTestJob(new VideoResourceFetcher(urls, new CrashReporter()),
                    new SharedJobDataRepository(), processor, player, new CrashReporter(), new JobIdFactory());
            try {
                created.setJobConfig(new JobConfig(new TestConfig(new JSONObject(
                        "{\"video_config\":{\"test_length\":" + length + ",\"tests\":" + TWO_TESTS + "}}"))));
            } catch (Exception e) {
                // The block is a Runnable and cannot throw checked exceptions, so a JSON error is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
            created.setJobListener(new JobListener() {
                @Override public void onError(String jobType, String error) { outcomes.add(jobType + ":" + error); }
                @Override public void onResult(String jobType, VideoResults result) { outcomes.add(result); }
            });
            // Published before runTest so the tick hook can reach the running job.
            job = created;
            // drive returns once this call returns and the worker thread ends.
            created.runTest(seed, "video", urls.uploadUrl(), false);
        });
    }

    @Test
    public void videoTestJobPlaysPickedTestForItsLength() throws Exception {
        runJob(1500, 1, j -> { }, false); // 86 > 30: clip-timestamped (2 s long)
        VideoResults.NewVideoResult result = (VideoResults.NewVideoResult) outcomes.get(0);
        assertEquals(1, outcomes.size());
        assertEquals("NEW_VIDEO", result.getJobType());
        assertEquals("NEW_VIDEO-video", result.getJobName());
        assertEquals(server.baseUrl() + "upload", result.getDataEndpoint());
        assertTrue(result.getInitialisationTime() >= 0 && result.getInitialisationTime() < result.getTestDuration());
        // The duration is expected to cover the configured 1500 ms but stay below 2000 ms, so
        // playback stops at the test length rather than the clip's end.
        assertTrue(result.getTestDuration() >= 1500 && result.getTestDuration() < 2000);
        assertTrue(result.getBufferingCount() >= 1);
        assertEquals("ExoPlayer", result.getPlatformName());
        assertEquals("localhost", result.getHost());
        assertTrue(!result.getIp().isEmpty());
        // Each entry in events is a marker followed by "@"; only their presence is checked.
        for (String event : new String[] {"READY@", "VIDEO_STARTED@", "FIRST_FRAME@", "PLAYING@"}) {
            assertTrue(event, result.getEvents().contains(event));
        }
    }

    @Test
    public void playerSourceMapsPlayerEventsAndReleasesPlayer() throws Exception {
        List<String> calls = new ArrayList<>();
        ExoPlayerVideoPlayerSource[] source = new ExoPlayerVideoPlayerSource[1];
        List<Thread> playerThreads = new ArrayList<>();
        drive(() -> { }, () -> {
            Looper.prepare();
            ExoPlayerVideoPlayerSource created = newSource();
            source[0] = created;
            created.setListener(new VideoPlayerSource.Listener() {
                @Override public void onVideoBuffering() { calls.add("buffering"); }
                @Override public void onVideoIdle() { calls.add("idle"); }
                @Override public void onVideoReady() { calls.add("ready"); }
                @Override public void onVideoError(Exception e) { calls.add("error"); Looper.myLooper().quitSafely(); }
                // On end the player is released and the Looper quits, which lets Looper.loop()
                // return and the worker finish.
                @Override public void onVideoEnded() { calls.add("ended"); created.release(); Looper.myLooper().quitSafely(); }
            });
            String url = server.baseUrl() + "video/clip-timestamped";
            created.setUrl(url);
            // Threads are snapshotted before prepare so the playback thread started by this player
            // can be told apart from older ones.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            created.prepare(new VideoResource(url, 5000, VideoRoutine.TIMESTAMPED), Looper.myLooper());
            Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t)
                    && t.getName().equals("ExoPlayer:Playback")).forEach(playerThreads::add);
            // Runs the worker's message loop until onVideoEnded or onVideoError quits it.
            Looper.loop();
        });
        // Callbacks may repeat, so only the order of first occurrences is compared.
        assertEquals(Arrays.asList("buffering", "ready", "ended"), calls.stream().distinct().collect(Collectors.toList()));
        for (String event : new String[] {"READY@", "VIDEO_STARTED@", "FIRST_FRAME@", "PLAYING@", "PLAYING_CHECK_DONE@"}) {
            assertTrue(event, source[0].events().contains(event));
        }
        assertEquals("localhost", source[0].host());
        assertTrue(source[0].getPlayerStartTimeMs() > 0);
        assertEquals(1, playerThreads.size()); // the playback thread of this player, ended by release()
        playerThreads.get(0).join(1000);
        // release() is expected to end the playback thread within the one-second join.
        assertTrue(!playerThreads.get(0).isAlive());
    }

    @Test
    public void videoTaskWritesRowOfItsTestConfiguration() throws Exception {
        // Reads the shared stub configuration from a path relative to the working directory and
        // uses its video_standard test config.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/config.json"))))
                .getJSONObject("test_configs").getJSONObject("video_standard");
        TypedInstruction instruction = new TypedInstruction(MeasurementType.CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST, true, new TestConfig(config));
        instruction.routineName = "video";
        // InstructionRunner runs on the worker thread so the shadow clock keeps advancing while
        // the video plays.
        drive(() -> { }, () -> new InstructionRunner(instruction).run());
        DatabaseManager.getInstance();
        try (Cursor c = DatabaseManager.database.rawQuery("select PLATFORM, HOST, TEST_DURATION from core_x_raltatia_exoplayer_videotest", null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("ExoPlayer", c.getString(0));
            assertEquals("localhost", c.getString(1)); // host of the stub the configured clip came from
            // The stored duration must lie within 500 ms of the configured test_length.
            assertEquals(config.getJSONObject("video_config").getLong("test_length"), c.getLong(2), 500);
        }
    }

    @Test
    public void seedPickingMissingClipGivesPlayerError() throws Exception {
        runJob(10000, 2, j -> { }, false); // 9 <= 30: missing-timestamped, answered 404
        runJob(1000, 2, j -> { }, false); // the test ends while the player still retries: never ready
        // Both runs end in an error with the message "unknown" and no result object.
        assertEquals(Arrays.asList("NEW_VIDEO:unknown", "NEW_VIDEO:unknown"), outcomes);
    }

    @Test
    public void interruptionAndTimeoutGiveError() throws Exception {
        // The tick interrupts the job on every pass once it exists, so this run is expected to end
        // with an error.
        runJob(5000, 1, j -> { if (j != null) j.interruptTest(1, "video"); }, false);
        // Detached, so no playback result reaches the job; the 1000 ms test is expected to end
        // with an error.
        runJob(1000, 1, j -> { }, true);
        assertEquals(Arrays.asList("NEW_VIDEO:unknown", "NEW_VIDEO:unknown"), outcomes);
    }
}
