/*
 * Hand-written view bindings for the coverage map screen. Each class holds typed references to
 * views found by id. The nested bindings group the views of sections included in the main layout.
 * Only the top-level binding has `inflate`, and it builds every nested binding from the same
 * inflated tree.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import meteor.test.and.grade.internet.connection.speed.R
import meteor.test.and.grade.internet.connection.speed.search.SearchCardView

/**
 * The banner shown when background location is missing: its root and two buttons.
 */
class BackgroundLocationPermissionViewBinding(val root: LinearLayout, val learnHowButton: Button, val minimiseButton: Button)

class LayoutNoPermissionCoverageBinding(val root: LinearLayout, val messageNoPermission: TextView,
                                        val btCloseMessageNoPermission: ImageButton)

class OperatorFilterCardViewBinding(val root: CardView, val operatorContainer: LinearLayout, val operatorTextView: TextView,
                                    val networkTypeTextView: TextView)

class LayoutLocationDisabledBinding(val root: LinearLayout, val locationDisabledTextView: TextView)

class CoverageMapLegendBinding(val root: LinearLayout)

/**
 * Top-level binding. Its root is the `FrameLayout` of `fragment_coverage`, and it holds direct
 * views plus five section bindings.
 */
class CoverageMapFragmentBinding(
    val root: FrameLayout,
    val locationSearchView: SearchCardView,
    val locationSearchButton: ImageButton,
    val locateMeButton: ImageButton,
    val locationPermissionMapImage: ImageView,
    val frameContainer: FrameLayout,
    val backgroundLocationPermissionView: BackgroundLocationPermissionViewBinding,
    val layoutNoPermissionCoverage: LayoutNoPermissionCoverageBinding,
    val operatorFilterCardView: OperatorFilterCardViewBinding,
    val layoutLocationDisabled: LayoutLocationDisabledBinding,
    val coverageMapLegend: CoverageMapLegendBinding
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): CoverageMapFragmentBinding {
            // Inflates without attaching, so layout params still come from the parent. The view is
            // then added by hand only when asked.
            val root = inflater.inflate(R.layout.fragment_coverage, parent, false) as FrameLayout
            // With `attachToParent` true but a null parent, nothing is added and the caller must
            // attach the root itself.
            if (attachToParent) parent?.addView(root)
            // Each lookup searches the whole inflated tree. An id absent from the layout yields
            // null, which the binding's non-null constructor parameters reject with an exception.
            fun <T : View> v(id: Int): T = root.findViewById(id)
            return CoverageMapFragmentBinding(root, v(R.id.locationSearchView), v(R.id.locationSearchButton), v(R.id.locateMeButton),
                v(R.id.locationPermissionMapImage), v(R.id.frameContainer),
                BackgroundLocationPermissionViewBinding(v(R.id.backgroundLocationPermissionView), v(R.id.learnHowButton), v(R.id.minimiseButton)),
                LayoutNoPermissionCoverageBinding(v(R.id.layoutNoPermissionCoverage), v(R.id.messageNoPermission), v(R.id.btCloseMessageNoPermission)),
                OperatorFilterCardViewBinding(v(R.id.operatorFilterCardView), v(R.id.operatorContainer), v(R.id.operatorTextView), v(R.id.networkTypeTextView)),
                LayoutLocationDisabledBinding(v(R.id.layoutLocationDisabled), v(R.id.locationDisabledTextView)),
                CoverageMapLegendBinding(v(R.id.coverageMapLegend)))
        }
    }
}
