/*
 * Applies the network picked in a radio group to the shared filter settings. The checked button's
 * tag carries an OperatorNetwork, and its filter is stored before the view model is told the
 * filter changed.
 */
package app.ui.filters

import android.widget.RadioButton
import android.widget.RadioGroup
import meteor.test.and.grade.internet.connection.speed.feature.coveragemap.domain.NetworkFilterSettings
import meteor.test.and.grade.internet.connection.speed.feature.coveragemap.domain.OperatorNetwork

class NetworkRadioListener(private val fragment: CoverageMapFragment, private val filterSettings: NetworkFilterSettings) : RadioGroup.OnCheckedChangeListener {

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // A checkedId of -1 means the group was cleared, so the settings are left unchanged.
        if (checkedId != -1) {
            val checkedButton = group!!.findViewById<RadioButton>(checkedId)
            // Buttons without a tag are ignored and trigger no filter change.
            val operatorNetwork = checkedButton.tag as OperatorNetwork?
            if (operatorNetwork != null) {
                filterSettings.network = operatorNetwork.filter
                fragment.coverageViewModel.onFilterChanged()
            }
        }
    }
}
