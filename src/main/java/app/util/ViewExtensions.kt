/*
 * Extensions for converting dp to pixels and for hiding the soft keyboard.
 */
package app.util

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import kotlin.math.roundToInt

/**
 * Rounds to the nearest pixel: 10 dp at density 2.625 gives 26.25, so 26.
 */
fun Context.dpToPixels(dp: Int): Int = (dp * resources.displayMetrics.density).roundToInt()

fun View.hideSoftKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
}
