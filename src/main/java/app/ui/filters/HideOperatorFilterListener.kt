/*
 * Animator listener that sets the operator filter container to GONE when the animation ends, so it
 * stays visible for the whole animation.
 */
package app.ui.filters

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class HideOperatorFilterListener(private val fragment: CoverageMapFragment) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)

        fragment.binding.operatorFilterCardView.operatorContainer.visibility = View.GONE
    }
}
