/*
 * Coverage text helpers: legacy-mode HTML parsing, and dp-to-pixel conversion through dpToPixels.
 */
package app.util

import android.content.Context
import androidx.core.text.HtmlCompat

object CoverageTextUtils {
    fun fromHtml(html: String): CharSequence = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)

    fun dpToPx(context: Context, dp: Int): Int = context.dpToPixels(dp)
}
