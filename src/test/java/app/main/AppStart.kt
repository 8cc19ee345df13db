package app.main

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import meteor.test.and.grade.internet.connection.speed.settings.AppSettings
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServer

/**
 * Start command (not a test; run with -Dtest=AppStart): the manifest's Application and launcher Activity under
 * Robolectric against the local stub server; prints the visible texts and writes target/screenshot.png, drawn from
 * the view tree (Robolectric's native graphics is not available on every host).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = try { StubServer.start(8080, 9000) } catch (e: Exception) { StubServer.start(0, 0) }
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        AppSettings.getInstance().getPreferences().edit().putString("coverage_api_url", server.baseUrl()).commit()
        app.getSharedPreferences("collector", 0).edit().putString("server_url", server.baseUrl()).commit()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(50)
        }
        val root = activity.window.decorView
        println("== ${app.javaClass.name} / ${type.name} on ${server.baseUrl()}")
        texts(root).forEach { println(it) }
        val image = BufferedImage(root.width, root.height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color(0xE8EAED)
        g.fillRect(0, 0, root.width, root.height)
        draw(root, g)
        val file = File("target/screenshot.png")
        ImageIO.write(image, "png", file)
        println("== screenshot: ${file.absolutePath}")
        stopKoin()
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun colorOf(d: Any?): Int? = when (d) {
        is ColorDrawable -> d.color
        is GradientDrawable -> d.color?.defaultColor
        else -> null
    }

    private fun draw(view: View, g: java.awt.Graphics2D) {
        if (!view.isShown) return
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.translationX.toInt()
        val y = at[1] + view.translationY.toInt()
        val fill = colorOf(view.background) ?: if (view is CardView) 0xFFFFFFFF.toInt() else null
        if (fill != null) {
            g.color = Color(fill, true)
            if (view.background is GradientDrawable && (view.background as GradientDrawable).shape == GradientDrawable.OVAL)
                g.fillOval(x, y, view.width, view.height) else g.fillRoundRect(x, y, view.width, view.height, 12, 12)
        }
        if (view is ImageView) colorOf(view.drawable)?.let {
            g.color = Color(it, true)
            val p = view.paddingLeft
            g.fillOval(x + p, y + view.paddingTop, view.width - 2 * p, view.height - view.paddingTop - view.paddingBottom)
        }
        if (view is CardView) {
            g.color = Color(0xBDC1C6)
            g.drawRoundRect(x, y, view.width - 1, view.height - 1, 12, 12)
        }
        val layout = (view as? TextView)?.layout
        if (view is TextView && layout != null) {
            g.color = Color(view.currentTextColor, true)
            g.font = Font(Font.SANS_SERIF, if (view.typeface?.isBold == true) Font.BOLD else Font.PLAIN, view.textSize.toInt())
            for (line in 0 until layout.lineCount) {
                val text = view.text.subSequence(layout.getLineStart(line), layout.getLineEnd(line)).toString().trimEnd()
                g.drawString(text, x + view.totalPaddingLeft + layout.getLineLeft(line).toInt(),
                    y + view.totalPaddingTop + layout.getLineBaseline(line))
            }
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { draw(view.getChildAt(it), g) }
    }
}
