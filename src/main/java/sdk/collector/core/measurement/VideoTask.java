/*
 * Runs one video test job per perform call on a new thread that prepares its own Looper, waits for
 * it with join and keeps the wrapped result, or null, for retrieveResult. The test configuration
 * comes from a typed instruction when it carries one, and otherwise from the bootstrap's selected
 * configuration. The job reports through a listener: errors go to the crash reporter and the
 * result is captured into a one-element array. The job data repository is static, so every task
 * instance shares it.
 */
package sdk.collector.core.measurement;

import android.os.Handler;
import android.os.Looper;

import com.raltatia.sdk.data.network.IpHostDetector;
import com.raltatia.sdk.data.repository.DateTimeRepository;
import com.raltatia.sdk.data.video.ExoPlayerVideoPlayerSource;
import com.raltatia.sdk.domain.event.EventRecorder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.config.AppBootstrap;
import app.measurement.Instruction;
import app.measurement.TypedInstruction;
import app.telephony.api.data.result.Result;
import app.telephony.measurement.Measurement;
import app.telephony.measurement.MeasurementType;
import app.telephony.util.PrefsProvider;
import app.video.test.VideoTestJob;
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
import sdk.measurement.core.domain.video.VideoResourceFetcher;
import sdk.measurement.core.domain.video.VideoTestResultProcessor;

/** Routine task of the video routines: one {@link VideoTestJob} run with the test configuration. */
public class VideoTask extends Measurement {
    private static final SharedJobDataRepository SHARED_DATA = new SharedJobDataRepository();
    private transient VideoResult result;

    @Override
    public MeasurementType getType() {
        return MeasurementType.CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST;
    }

    @Override
    public int getTimeRequired() {
        return 0;
    }

    @Override
    public void perform(Instruction instruction) {
        // A one-element array lets the lambda hand a value back, since Java lambdas can only
        // capture effectively final locals.
        VideoResult[] out = new VideoResult[1];
        // a quit looper cannot be prepared again, so every run gets a thread of its own
        Thread thread = new Thread(() -> out[0] = runTest(instruction), "video-test");
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; result then takes whatever out[0] holds at that moment,
            // which may still be null.
            Thread.currentThread().interrupt();
        }
        result = out[0];
    }

    private VideoResult runTest(Instruction instruction) {
        // Gives this thread a Looper, so the Handler built below from Looper.myLooper() binds to
        // it.
        Looper.prepare();
        TestConfig testConfig = instruction instanceof TypedInstruction ? ((TypedInstruction) instruction).testConfig : null;
        if (testConfig == null) {
            AppBootstrap bootstrap = AppBootstrap.getInstance();
            testConfig = bootstrap.getTestConfig(bootstrap.getSelectedConfigKey());
        }
        CrashReporter crashReporter = new CrashReporter();
        UrlProvider urls = UrlProvider.create(PrefsProvider.instance);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        VideoTestResultProcessor processor = new VideoTestResultProcessor();
        ExoPlayerVideoPlayerSource source = new ExoPlayerVideoPlayerSource(AppContext.context, new DateTimeRepository(),
                new EventRecorder(), new Handler(Looper.myLooper()), new IpHostDetector(), executor);
        VideoTestJob job = new VideoTestJob(new VideoResourceFetcher(urls, crashReporter), SHARED_DATA, processor,
                new HeadlessVideoPlayer(source, processor), crashReporter, new JobIdFactory());
        // Filled by the listener's onResult; a result not delivered before this method returns is
        // not seen.
        VideoResults.NewVideoResult[] kept = new VideoResults.NewVideoResult[1];
        job.setJobConfig(new JobConfig(testConfig));
        job.setJobListener(new JobListener() {
            @Override
            public void onError(String jobType, String error) {
                crashReporter.report(jobType + " failed: " + error);
            }

            @Override
            public void onResult(String jobType, VideoResults videoResult) {
                kept[0] = (VideoResults.NewVideoResult) videoResult;
            }
        });
        try {
            // Passes the routine name as text along with the collector upload URL; a runtime
            // failure is reported instead of escaping the thread, and the method then returns null
            // unless a result was already kept.
            job.runTest(System.currentTimeMillis(), String.valueOf(instruction.routineName), urls.uploadUrl(), false);
        } catch (RuntimeException e) {
            crashReporter.report("video test failed: " + e);
        } finally {
            // Shuts the player's executor down on every path, so its thread can end once queued
            // work is done.
            executor.shutdown();
        }
        return kept[0] == null ? null : new VideoResult(kept[0]);
    }

    @Override
    public Result retrieveResult() {
        onResultRequested();
        return result;
    }
}
