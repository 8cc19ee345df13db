/*
 * Handles the tap that dismisses the location permission panel. It detaches itself so later taps
 * do nothing, then slides the panel and the map controls up together.
 */
package app.ui.filters

import android.view.View

class PermissionDismissClickListener(private val fragment: CoverageMapFragment) : View.OnClickListener {

    override fun onClick(view: View?) {
        fragment.binding.run {
            // remove the listener
            locationPermissionMapImage.setOnClickListener(null)

            // The negative height moves every view up by exactly the panel's measured height,
            // keeping them aligned with each other.
            val translationYTo = -backgroundLocationPermissionView.root.height.toFloat()
            fragment.run {
                animateTranslationY(backgroundLocationPermissionView.root, translationYTo, null)
                animateTranslationY(locationPermissionMapImage, translationYTo, null)
                animateTranslationY(coverageMapLegend.root, translationYTo, null)
                animateTranslationY(locateMeButton, translationYTo, null)
                animateTranslationY(locationSearchButton, translationYTo, null)
            }
        }
    }
}
