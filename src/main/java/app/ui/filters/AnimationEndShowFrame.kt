/*
 * Animator listener that makes the fragment's frame container visible and enabled only once the
 * animation has finished, not while it is still running.
 */
package app.ui.filters

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class AnimationEndShowFrame(private val fragment: CoverageMapFragment) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)

        fragment.binding.run {
            frameContainer.visibility = View.VISIBLE
            frameContainer.isEnabled = true
        }
    }
}
