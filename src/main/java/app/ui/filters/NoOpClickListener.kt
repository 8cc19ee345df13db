/*
 * Click listener that does nothing, shared as a single object.
 */
package app.ui.filters

import android.view.View

object NoOpClickListener : View.OnClickListener {
    override fun onClick(view: View?) {}
}
