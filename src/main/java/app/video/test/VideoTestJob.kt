/*
 * Runs one video playback measurement. It picks a test variant from the configured list by a
 * weighted random draw seeded with the start time, resolves that variant's URL by its routine,
 * then plays it either through a remote runner or through a local headless player on the current
 * thread's Looper. runTest blocks on a one-shot latch until a completion or interruption callback
 * or abort counts it down, or until 1.5 times the test length passes. The callbacks store the
 * latest data and the pass flag, which runTest reads after the wait to either report a result or
 * abort. The job registers itself as the result listener before starting and clears it afterwards.
 */
package app.video.test

import android.os.Looper
import java.util.Locale
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import sdk.measurement.core.common.ServiceLocator
import sdk.measurement.core.common.crash.CrashReporter
import sdk.measurement.core.data.job.result.VideoResults
import sdk.measurement.core.domain.job.Job
import sdk.measurement.core.domain.job.JobIdFactory
import sdk.measurement.core.domain.repository.SharedJobDataRepository
import sdk.measurement.core.domain.video.HeadlessVideoPlayer
import sdk.measurement.core.domain.video.VideoResource
import sdk.measurement.core.domain.video.VideoResourceFetcher
import sdk.measurement.core.domain.video.VideoRoutine
import sdk.measurement.core.domain.video.VideoTestComparator
import sdk.measurement.core.domain.video.VideoTestData
import sdk.measurement.core.domain.video.VideoTestResultProcessor

class VideoTestJob(
    private val videoResourceFetcher: VideoResourceFetcher,
    private val sharedJobDataRepository: SharedJobDataRepository,
    private val videoTestResultProcessor: VideoTestResultProcessor,
    private val headlessVideoPlayer: HeadlessVideoPlayer,
    private val crashReporter: CrashReporter,
    jobIdFactory: JobIdFactory
) : Job(jobIdFactory), VideoTestResultProcessor.VideoTestResultListener {

    override val jobType: String = VideoTestType.NEW_VIDEO.name

    /**
     * Written by every listener callback and read once after the latch wait; onNewResultData
     * refreshes it without ending the wait.
     */
    private var latestResult: VideoTestData? = null
    /**
     * Count of one, so the first countDown releases runTest and any later countDown has no effect.
     */
    private val completionLatch = CountDownLatch(1)
    /**
     * Passed as the error detail to onError; nothing here reassigns it, so it stays "unknown".
     */
    private var resultStatus = "unknown"
    /**
     * Only onTestComplete sets this to true; abort, interruptTest and onTestInterrupted all reset
     * it.
     */
    private val testPassed = AtomicBoolean(false)
    override fun abort(startTime: Long, taskName: String) {
        testPassed.set(false)
        jobListener?.onError(jobType, resultStatus)
        super.abort(startTime, taskName)
        // Releasing the latch last lets a runTest blocked in await resume after the error has been
        // reported.
        completionLatch.countDown()
    }

    override fun runTest(
        startTime: Long,
        taskName: String,
        dataEndpoint: String,
        postMeasurementDelay: Boolean
    ) {
        super.runTest(startTime, taskName, dataEndpoint, postMeasurementDelay)

        // Set this job as the result listener for video test results
        videoTestResultProcessor.listener = this

        val newVideoConfig = config().testConfig.videoConfig
        // Gives a draw from 1 to 100, and the same startTime always yields the same draw.
        val randomValue = Random(startTime).nextInt(100) + 1

        val sortedTests = newVideoConfig.tests
            .sortedWith(VideoTestComparator())

        // Get the corrected percentages from the config
        var currentTotal = 0
        // Turns each percentage into a running total, so 20, 30 and 50 become 20, 50 and 100, and
        // a draw of 35 then picks the second test.
        val correctedSortedTests = sortedTests.map {
            val correctedVideoTest = it.copy(percentage = currentTotal + it.percentage)
            currentTotal = correctedVideoTest.percentage

            return@map correctedVideoTest
        }
        // If no running total reaches the draw, a random test is taken instead; an empty test list
        // makes random() throw.
        val videoConfigItem = correctedSortedTests.find { randomValue <= it.percentage } ?: correctedSortedTests.random()

        // Takes the text after the first "-", so "video-timestamped" gives "TIMESTAMPED"; with no
        // dash, indexOf returns -1 and the whole name is used.
        val routineString = videoConfigItem.name.substring(videoConfigItem.name.indexOf("-") + 1)
            .uppercase(Locale.UK)
        val videoRoutine = VideoRoutine.fromString(routineString)

        // Get video URL to download
        val resourceUrl = when (videoRoutine) {
            VideoRoutine.TIMESTAMPED ->
                videoResourceFetcher.urlProvider.getUrl(videoConfigItem)

            VideoRoutine.PROGRESS_ONLY ->
                videoConfigItem.url

            else -> {
                // An unknown routine is only reported, and the test still runs with the configured
                // URL.
                videoResourceFetcher.crashReporter.report("Try to get unknown video routine resource - $videoConfigItem")
                videoConfigItem.url
            }
        }

        // Create the test data to be sent to the player
        val videoResource = VideoResource(resourceUrl, newVideoConfig.testLength, videoRoutine)

        // Let's start the test
        if (usesRemoteTestRunner()) {
            // If no runner is returned here, nothing starts and the wait below runs until the
            // timeout.
            val remoteTestRunner = ServiceLocator.instance.remoteRunnerRepository().runner()
            remoteTestRunner?.setResultProcessor(videoTestResultProcessor)
            remoteTestRunner?.startVideoTest(videoResource)
        } else {
            // Ensure a Looper is prepared in the current thread
            var looper = Looper.myLooper()
            if (looper == null) {
                // Looper.prepare throws on a thread that already has a Looper, hence the check
                // before it.
                Looper.prepare()
                looper = Looper.myLooper()
            }

            if (looper == null) {
                val errorMessage = "Prepared looper is null"
                crashReporter.report("[$taskName:$startTime] $errorMessage")
                abort(startTime, taskName)
                // Returns before the wait, because abort has already reported the error and
                // released the latch.
                return
            }

            // The player must be initialised with the resource and Looper before play is called.
            headlessVideoPlayer.initialise(videoResource, looper)
            headlessVideoPlayer.play()

        }

        // join test thread
        val testTimeoutMs = (newVideoConfig.testLength * 1.5).toLong()
        // The return value is ignored, so a timeout and a normal completion both continue to the
        // same result check.
        completionLatch.await(testTimeoutMs, TimeUnit.MILLISECONDS)
        super.finish(startTime, taskName)

        // Reset the result listener
        videoTestResultProcessor.listener = null

        ServiceLocator.instance.remoteRunnerRepository().runner()?.setResultProcessor(null)
        // A local copy lets the null check below smart-cast the value.
        val latestResult = latestResult

        // A result is reported only when data exists and the test completed, so an interrupted or
        // timed-out run aborts even when it has partial data.
        if (latestResult != null && testPassed.get()) {
            // Only the timing, buffering, events, platform, host, ip and duration values come from
            // the result; every other position gets a fixed -1, "", "-" or false value.
            val testData = VideoResults.NewVideoResult(
                timestamp(),
                taskId,
                jobName(),
                VideoTestType.NEW_VIDEO.name,
                this.dataEndpoint,
                latestResult.initialisationTime,
                latestResult.bufferingTime,
                latestResult.bufferingCount,
                -1L,
                -1L,
                -1L,
                -1L,
                latestResult.events,
                "",
                latestResult.platform.platformName,
                "",
                "",
                -1L,
                false,
                "",
                false,
                latestResult.host,
                latestResult.ip,
                latestResult.testDuration,
                -1L,
                "-",
                -1,
                -1,
                "",
                -1,
                -1,
                -1.0,
                -1.0,
                -1.0,
                -1,
                -1,
                -1,
                "",
                -1,
                -1L
            )

            // Add shared job data
            sharedJobDataRepository.saveHost(taskId, latestResult.host)
            // Host and ip are stored under this taskId in the shared repository.
            sharedJobDataRepository.saveIp(taskId, latestResult.ip)

            jobListener?.onResult(jobType, testData)
        } else {
            abort(startTime, taskName)
        }
    }

    /**
     * Marks the run as failed, then stops whichever runner usesRemoteTestRunner selects; the wait
     * then ends on a callback or at the timeout.
     */
    override fun interruptTest(startTime: Long, taskName: String) {
        super.interruptTest(startTime, taskName)
        testPassed.set(false)

        // Interrupt the test runner/thread
        if (usesRemoteTestRunner()) {
            ServiceLocator.instance.remoteRunnerRepository().runner()?.interruptVideoTest()
        } else {
            headlessVideoPlayer.interrupt()
        }
    }

    override fun onTestInterrupted(videoTestData: VideoTestData) {
        testPassed.set(false)
        latestResult = videoTestData
        completionLatch.countDown()
    }

    override fun onTestComplete(videoTestData: VideoTestData) {
        testPassed.set(true)
        latestResult = videoTestData
        completionLatch.countDown()
    }

    override fun onNewResultData(videoTestData: VideoTestData) {
        latestResult = videoTestData
    }

    /**
     * True only when the job is remote and a runner exists at call time; the check runs afresh
     * each time, so start and interrupt can take different paths if the runner changes.
     */
    fun usesRemoteTestRunner(): Boolean {
        val remoteTestRunner = ServiceLocator.instance.remoteRunnerRepository().runner()
        return isRemote &&
            remoteTestRunner != null
    }
}
