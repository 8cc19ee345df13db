/*
 * One-off actions of the coverage map screen, each a BaseViewAction. Only ShowNetworkFiltersAction
 * carries data: the current filter settings and the operator list.
 */
package coverage.map.state

import coverage.map.base.BaseViewAction
import meteor.test.and.grade.internet.connection.speed.feature.coveragemap.domain.NetworkFilterSettings
import meteor.test.and.grade.internet.connection.speed.feature.coveragemap.domain.OperatorNetwork

sealed class CoverageEvent : BaseViewAction {
    object RequestLocationPermissionAction : CoverageEvent()
    object ShowBackgroundPermissionDialogAction : CoverageEvent()
    object DismissBackgroundPermissionDialogAction : CoverageEvent()
    object OpenAppSettingsAction : CoverageEvent()
    object CloseEvent : CoverageEvent()
    object RequestBackgroundPermissionAction : CoverageEvent()
    /**
     * A data class, so two actions with equal settings and operators compare equal.
     */
    data class ShowNetworkFiltersAction(val filterSettings: NetworkFilterSettings, val operators: List<OperatorNetwork>) : CoverageEvent()
    object ShowThanksAction : CoverageEvent()
    object RefreshResults : CoverageEvent()
    object DismissFiltersAction : CoverageEvent()
    object OpenEvent : CoverageEvent()
}
