package app.main

import android.content.Context
import app.core.sdk.executor.TaskExecutor
import com.google.android.gms.common.GoogleApiAvailability
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import meteor.test.and.grade.internet.connection.speed.Application
import org.junit.Assert.assertTrue
import stubs.StubServer

/** The manifest's Application, started with the collector's and the coverage map's URLs on a stub server of its own. */
class StubbedApplication : Application() {
    /**
     * Set in onCreate, so the stub server runs for the whole application lifetime.
     */
    lateinit var server: StubServer

    override fun onCreate() {
        server = StubServer.start(0, 0)
        // commit writes before returning, so both URLs are stored before super.onCreate runs.
        getSharedPreferences("collector", Context.MODE_PRIVATE).edit().putString("server_url", server.baseUrl()).commit()
        // This is the default shared preferences file name, which the coverage URL is read from.
        getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE).edit().putString("coverage_api_url", server.baseUrl()).commit()
        // Play services reads the meta-data once per process: here, not on a client's thread after its test ended
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
        // Called last so the application starts with the stub URLs already in place.
        super.onCreate()
    }

    companion object {
        /** Waits until the task executor has run what was queued so far, twice (a task may queue another). */
        @JvmStatic
        fun drain() = repeat(2) {
            val done = CountDownLatch(1)
            TaskExecutor.INSTANCE.execute(done::countDown)
            // Fails the test if the marker task has not run within 30 seconds.
            assertTrue(done.await(30, TimeUnit.SECONDS))
        }
    }
}
