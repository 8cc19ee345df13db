/*
 * Boots the app under Robolectric the way the launcher would, then reports what it shows. The
 * launch intent names the Activity class, which is built and set up. The main looper is advanced
 * in steps while real time passes, so background work can post back. The visible texts are then
 * printed and the decor view is drawn into a PNG before Koin and the stub server are shut down.
 */
package app.main

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Start command (not a test; run with -Dtest=AppStart): the manifest's Application and launcher Activity under
 * Robolectric against a local stub server of their own; prints the visible texts and writes target/screenshot.png, drawn by
 * Robolectric's native graphics.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StubbedApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as StubbedApplication
        // The double bang makes a manifest without a launcher activity fail here with a
        // NullPointerException.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        StubbedApplication.drain()
        // Twenty rounds of 250 ms looper time plus 50 ms of real sleep: about 5 s of virtual time
        // and 1 s of wall time.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(50)
        }
        val root = activity.window.decorView
        println("== ${app.javaClass.name} / ${type.name} on ${app.server.baseUrl()}")
        texts(root).forEach { println(it) }
        // Uses the decor view's laid-out size; a zero width or height would make createBitmap
        // throw.
        val image = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(image))
        val file = File("target/screenshot.png")
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${file.absolutePath}")
        // Koin's global context is stopped so that a later start in the same JVM does not find one
        // already running.
        stopKoin()
        app.server.stop()
    }

    /**
     * Depth-first walk: a hidden view is skipped with its whole subtree, and blank texts are
     * dropped. Buttons are TextViews, so their labels print too.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
