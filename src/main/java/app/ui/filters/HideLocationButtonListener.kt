/*
 * Animator listener that sets the location search button to GONE only after the animation ends, so
 * the button stays visible while it runs.
 */
package app.ui.filters

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class HideLocationButtonListener(private val fragment: CoverageMapFragment) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)

        fragment.binding.locationSearchButton.visibility = View.GONE
    }
}
