/*
 * Drives the coverage map screen by casting itself to CoverageMapFragment and working through that
 * fragment's bindings, view model and helpers. onViewCreated observes the view model's viewStates
 * and viewActions on the view lifecycle, seeds the filter state, starts location tracking and
 * rebuilds the operator list. Each state goes to updateViewState, which sends filter states on to
 * updateUiState for the permission layouts. Each one-off event goes to performViewAction, which
 * runs permission requests, dialogs and the snackbar. onDestroyView undoes the tracking and
 * forever-observer that onViewCreated set up, so the two calls must stay paired.
 */
package coverage.map.base

import android.Manifest
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.Guideline
import androidx.core.widget.CompoundButtonCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout

import app.databinding.NetworkFilterDialogBinding
import app.ui.filters.CoverageMapFragment
import app.ui.filters.DismissFiltersListener
import app.ui.filters.NetworkRadioListener
import app.ui.filters.NoOpClickListener
import app.util.CoverageTextUtils
import coverage.map.state.CoverageEvent
import coverage.map.state.CoverageMapState
import coverage.map.state.CoverageMapViewState
import coverage.map.state.LocationPermissionState
import meteor.test.and.grade.internet.connection.speed.R
import meteor.test.and.grade.internet.connection.speed.feature.coveragemap.domain.OperatorNetwork

import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.PermissionRequest

/**
 * Base class for the coverage map Fragment.
 * Handles the view states and view actions of its ViewModel.
 */
abstract class BaseCoverageMapFragment<VM : BaseViewModel<VS, VA>, VS : ViewState, VA : BaseViewAction> :
  Fragment() {

  /**
   * Inflates the layout id that CoverageMapFragment supplies, with attachToRoot false because the
   * Fragment attaches the returned view itself. The cast means any subclass other than
   * CoverageMapFragment fails here with ClassCastException.
   */
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View =
    inflater.inflate((this as CoverageMapFragment).viewResId, container, false)

  override fun onDestroyView() {
    // Mirrors onViewCreated: tracking started there is stopped here. The observer added there with
    // observeForever has no lifecycle owner, so it stays registered until it is removed by hand.
    val viewModel = (this as CoverageMapFragment).coverageViewModel
    // Stop location tracking and stop listening for its updates.
    viewModel.locationTracker.stopUpdates()
    viewModel.locationUpdates.removeObserver(viewModel.locationUpdatesObserver)
    // Cleanup runs before super, while the view model is still reachable through the fragment.
    super.onDestroyView()
  }

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {
    val fragment = this as CoverageMapFragment
    // Both observers are tied to viewLifecycleOwner, so they detach when the view is destroyed and
    // are registered again for each new view.
    fragment.coverageViewModel.viewStates.observe(
      viewLifecycleOwner,
      Observer { state ->
        updateViewState(fragment, state)
      }
    )
    fragment.coverageViewModel.viewActions.observe(
      viewLifecycleOwner,
      Observer { action ->
        performViewAction(fragment, action)
      }
    )

    val viewModel = fragment.coverageViewModel
    val context = requireContext()
    // The label is read here so it is ready for the all-operators entry built further down.
    viewModel.allOperatorsLabel = context.getString(R.string.all_operator)
    val hasLocationPermission = viewModel.permissionStore.hasLocationPermission()
    // The initial state combines the current permission state with the view model's existing
    // filterSettings. Storing it in filterState lets the RequestLocationPermissionAction branch
    // update this same object later and post it again.
    val mapState = CoverageMapState(viewModel.currentPermissionState(), filterSettings = viewModel.filterSettings)
    viewModel.filterState = mapState
    // Posting a FilterViewState reaches updateUiState through the viewStates observer registered
    // above.
    viewModel.setViewState(CoverageMapViewState.FilterViewState(mapState))
    // The listener is set before startUpdates so the view model can receive the first update.
    // Without permission no updates are started here.
    viewModel.locationTracker.setListener(viewModel)
    if (hasLocationPermission) {
      viewModel.locationTracker.startUpdates()
    }
    // Paired with removeObserver in onDestroyView.
    viewModel.locationUpdates.observeForever(viewModel.locationUpdatesObserver)
    // The all-operators entry, id 0, is added before loadOperators so it comes first in the list.
    // Its label must already be read from resources, which happens a few lines above. The list
    // outlives the view, so a recreated view starts it afresh.
    viewModel.operators.clear()
    viewModel.operators.add(OperatorNetwork(0, viewModel.allOperatorsLabel))
    viewModel.loadOperators()
  }

  /**
   * Update the UI to reflect the new [CoverageMapViewState].
   */
  private fun updateViewState(fragment: CoverageMapFragment, viewState: CoverageMapViewState) {
    // Picks the branch by state type; a state matching none of the branches changes nothing. The
    // adapter is cleared before addAll so results from an earlier search do not remain.
    if (viewState is CoverageMapViewState.ListViewState) {
      fragment.binding.locationSearchButton.isEnabled = true
      // Set new content
      val cities = viewState.cities
      fragment.searchViewAdapter.clear()
      fragment.searchViewAdapter.addAll(cities)
    } else if (viewState is CoverageMapViewState.LocationViewState) {
      // Moves the map to the chosen location and closes the search UI.
      fragment.moveMapToLocation(viewState.data.location)
      fragment.animateSearchClose()
    } else if (viewState == CoverageMapViewState.UnselectedNetworkError) {
      Toast.makeText(
        requireContext(),
        getString(R.string.coverage_map_unselected_network_type_error),
        Toast.LENGTH_SHORT
      )
        .show()
    } else if (viewState is CoverageMapViewState.FilterViewState) {
      updateUiState(fragment, viewState.state)
    } else if (viewState is CoverageMapViewState.OperatorViewState) {
      // Only the filter display is redrawn; permission layouts are untouched.
      fragment.displayNetworkFilterState(viewState.filterSettings)
    }
  }

  /**
   * Update the UI to reflect the new [CoverageMapState].
   */
  private fun updateUiState(fragment: CoverageMapFragment, state: CoverageMapState) {
    // Each permission state shows its own layout and hides the others. For the granted state, a
    // banner that is already visible is shaken instead of being shown again.
    when (val permissionState = state.permissionState) {
      LocationPermissionState.LocationPermissionGrantedState -> {
        if (fragment.binding.layoutNoPermissionCoverage.root.visibility == View.VISIBLE) {
          fragment.binding.layoutNoPermissionCoverage.root.startAnimation(
            AnimationUtils.loadAnimation(fragment.activity, R.anim.anim_shake)
          )
        } else {
          // The height is 0 before the banner has been laid out, for example while it is GONE. In
          // that case noPermissionMessageHeight is used, so a banner that was never shown still
          // slides by that resource height instead of by 0.
          var height = fragment.binding.layoutNoPermissionCoverage.root.height.toFloat()
          if (height == 0f) {
            height = resources.getDimension(R.dimen.noPermissionMessageHeight)
          }
          fragment.binding.layoutNoPermissionCoverage.root.visibility = View.VISIBLE

          // The banner, the operator card and the search view all move by the same height, so
          // their positions relative to each other stay the same.
          fragment.animateTranslationY(fragment.binding.layoutNoPermissionCoverage.root, height, null)
          fragment.animateTranslationY(fragment.binding.operatorFilterCardView.root, height, null)
          fragment.animateTranslationY(fragment.binding.locationSearchView, height, null)
          fragment.binding.layoutLocationDisabled.root.visibility = View.GONE
        }
        // Runs in both granted sub-branches, so the location-disabled and background-permission
        // views end up hidden either way.
        fragment.hideLocationDisabledLayout()
        fragment.hideBackgroundPermissionView()
      }
      is LocationPermissionState.LocationDeniedState -> {
        // The next layout is shown from the block passed to hideNoPermissionCoverage, not straight
        // after that call.
        fragment.hideNoPermissionCoverage {
          fragment.showLocationDisabledLayout()
        }
        fragment.hideBackgroundPermissionView()
      }
      is LocationPermissionState.BackgroundPermissionState -> {
        fragment.hideNoPermissionCoverage {
          fragment.showBackgroundPermissionRequest(permissionState)
        }
        // Unlike the other two branches, this one leaves the background-permission view visible
        // and also shows the map image.
        fragment.binding.locationPermissionMapImage.visibility = View.VISIBLE
        fragment.binding.backgroundLocationPermissionView.root.visibility = View.VISIBLE
      }
    }
    // Location and filter settings are applied after the permission layouts, and only when
    // present. A null value leaves the map position or the filter display unchanged.
    val location = state.location
    if (location != null) {
      fragment.moveMapToLocation(location)
    }
    val filterSettings = state.filterSettings
    if (filterSettings != null) {
      fragment.displayNetworkFilterState(filterSettings)
    }
  }

  /**
   * Handle a one-off event, or ViewAction.
   */
  private fun performViewAction(fragment: CoverageMapFragment, viewAction: CoverageEvent) {
    // Events without data are matched by equality, and ShowNetworkFiltersAction by type because it
    // carries settings and operators. An event matching no branch is ignored.
    if (viewAction == CoverageEvent.RequestLocationPermissionAction) {
      val permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
      // Request code 10 marks this foreground request, and the background request below uses 20.
      if (!fragment.permissionStore.hasPermissions(*permissions)) {
        // We don't have permission so prompt the user
        EasyPermissions.requestPermissions(
          PermissionRequest.Builder(fragment, 10, *permissions)
            .setRationale(R.string.missing_location_permissions_rationale_label)
            .setTheme(R.style.AlertDialogCustom)
            .build()
        )
      } else {
        val viewModel = fragment.coverageViewModel
        // Permission is already held, so the shared filterState gets the current permission state
        // in place, is posted again for updateUiState, and then the results are refreshed.
        viewModel.filterState.permissionState = viewModel.currentPermissionState()
        viewModel.setViewState(CoverageMapViewState.FilterViewState(viewModel.filterState))
        viewModel.refresh()
      }
    } else if (viewAction == CoverageEvent.ShowBackgroundPermissionDialogAction) {
      // The dialog is built on the first event only and cached on the fragment. Later events just
      // show it again, and because it is not cancelable, only its two buttons close it.
      if (fragment.backgroundLocationPermissionDialog == null) {
        val dialogView: View = layoutInflater.inflate(R.layout.background_permission_request_dialog, null)
        val dialog = AlertDialog.Builder(requireContext()).create()
        fragment.backgroundLocationPermissionDialog = dialog
        dialog.setView(dialogView)
        // A transparent window background lets the dialog layout's own shape show through.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val messageTextView = dialogView.findViewById<TextView>(R.id.messageBackgroundLocation)
        messageTextView.movementMethod = ScrollingMovementMethod()
        // The message comes from an HTML string resource, and the scrolling movement method lets
        // long text scroll inside the TextView.
        messageTextView.text = CoverageTextUtils.fromHtml(resources.getString(R.string.message_background_location_permission))
        fragment.backgroundLocationPermissionDialog!!.setCancelable(false)

        // Set listeners for the buttons
        val dismissButton = dialogView.findViewById<View>(R.id.dismissButton)
        dismissButton.setOnClickListener { fragment.onDismissButtonClicked() }
        val iAmInButton = dialogView.findViewById<View>(R.id.iAmInButton)
        iAmInButton.setOnClickListener { fragment.onIAmInButtonClicked() }
      }
      fragment.backgroundLocationPermissionDialog!!.show()
    } else if (viewAction == CoverageEvent.DismissBackgroundPermissionDialogAction) {
      fragment.dismissBackgroundPermissionDialog()
    } else if (viewAction == CoverageEvent.OpenAppSettingsAction) {
      fragment.openAppSettings()
    } else if (viewAction == CoverageEvent.CloseEvent) {
      // Opens app settings and then dismisses the background-permission dialog.
      fragment.openAppSettings()
      fragment.dismissBackgroundPermissionDialog()
    } else if (viewAction == CoverageEvent.RequestBackgroundPermissionAction) {
      // Set true here and reset to false by ShowThanksAction.
      fragment.hasLoadedOnce = true
      val permissions = arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
      // Read before the request is made. If the platform would not show a rationale, that is
      // stored as permanentlyDenied.
      fragment.permanentlyDenied =
        !fragment.permissionStore.shouldShowRationale(fragment, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
      // Uses the Fragment's own requestPermissions with code 20 rather than EasyPermissions.
      requestPermissions(permissions, 20)
      fragment.dismissBackgroundPermissionDialog()
    } else if (viewAction is CoverageEvent.ShowNetworkFiltersAction) {
      val filterSettings = viewAction.filterSettings
      val operatorNetworks = viewAction.operators
      // Unlike the background dialog, this dialog view is inflated again for every event, so no
      // state is carried over from a previous dialog.
      val dialogView = layoutInflater.inflate(R.layout.coverage_map_network_filter_dialog, null, false)

      // Bind the dialog views; the first missing view fails with its resource name.
      fun <T : View> requireDialogView(id: Int): T =
        dialogView.findViewById<T>(id)
          ?: throw NullPointerException("Missing required view with ID: " + dialogView.resources.getResourceName(id))

      val checkBox2g = requireDialogView<AppCompatCheckBox>(R.id.checkBox2g)
      val checkBox4g = requireDialogView<AppCompatCheckBox>(R.id.checkBox4g)
      val checkBox5g = requireDialogView<AppCompatCheckBox>(R.id.checkBox5g)
      val closeIcon = requireDialogView<ImageView>(R.id.closeIcon)
      val guideline1 = requireDialogView<Guideline>(R.id.guideline1)
      val guideline3 = requireDialogView<Guideline>(R.id.guideline3)
      val infoIcon = requireDialogView<ImageView>(R.id.infoIcon)
      val networkRadioGroup = requireDialogView<RadioGroup>(R.id.networkRadioGroup)
      val operatorLabel = requireDialogView<TextView>(R.id.operatorLabel)
      val typeLabel = requireDialogView<TextView>(R.id.typeLabel)
      // The binding is built by hand from the views found above, and the dialog's root view must
      // be a CardView.
      val networkFilterDialogBinding = NetworkFilterDialogBinding(
        dialogView as CardView,
        checkBox2g,
        checkBox4g,
        checkBox5g,
        closeIcon,
        guideline1,
        guideline3,
        infoIcon,
        networkRadioGroup,
        operatorLabel,
        typeLabel
      )
      // Kept on the fragment so the listeners and the dismiss handling work on this same dialog.
      fragment.networkFilterDialogBinding = networkFilterDialogBinding

      val radioGroup = networkFilterDialogBinding.networkRadioGroup
      // Clears the group's layout children, then adds one radio button per operator in list order,
      // so the all-operators entry comes first.
      radioGroup.removeAllViews()
      for (network in operatorNetworks) {
        val radioButton: RadioButton = AppCompatRadioButton(requireContext(), null)
        radioButton.ellipsize = TextUtils.TruncateAt.END
        radioButton.setTextColor(radioButton.resources.getColor(R.color.colorPrimaryDark))
        radioButton.setLines(1)
        radioButton.setPadding(CoverageTextUtils.dpToPx(requireContext(), 10), 0, 0, 0)
        radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        CompoundButtonCompat.setButtonTintList(radioButton, fragment.blueGreenTint)
        radioButton.text = network.name
        // The tag carries the button's OperatorNetwork object.
        radioButton.tag = network
        radioGroup.addView(radioButton, fragment.buttonLayoutParams)
        // Reads radioButton.id only after addView, because RadioGroup gives a generated id to a
        // RadioButton child that has none. If no operator's filter equals filterSettings.network,
        // no button is checked.
        if (filterSettings.network == network.filter) {
          radioGroup.check(radioButton.id)
        }
      }
      // Attached after the loop, so the initial check above does not reach the listener.
      radioGroup.setOnCheckedChangeListener(NetworkRadioListener(fragment, filterSettings))

      // Each box is set before its listener is attached, so the initial value fires no callback.
      // The listener receives the old setting before it is overwritten: with coverage3G true,
      // unchecking calls onFilterOptionSelected(false, "coverage3G", true) and then sets
      // coverage3G to false.
      fragment.networkFilterDialogBinding!!.checkBox2g.isChecked = filterSettings.coverage3G
      fragment.networkFilterDialogBinding!!.checkBox2g.setOnCheckedChangeListener { _, isChecked ->
        fragment.onFilterOptionSelected(isChecked, "coverage3G", filterSettings.coverage3G)
        filterSettings.coverage3G = isChecked
      }

      fragment.networkFilterDialogBinding!!.checkBox4g.isChecked = filterSettings.coverage4G
      fragment.networkFilterDialogBinding!!.checkBox4g.setOnCheckedChangeListener { _, isChecked ->
        fragment.onFilterOptionSelected(isChecked, "coverage4G", filterSettings.coverage4G)
        filterSettings.coverage4G = isChecked
      }

      // The remote-config flag controls only visibility; the box stays bound to lowerCoverage even
      // when hidden.
      fragment.networkFilterDialogBinding!!.checkBox5g.visibility =
        if (fragment.remoteConfig.config.show5gFilter) View.VISIBLE else View.GONE
      fragment.networkFilterDialogBinding!!.checkBox5g.isChecked = filterSettings.lowerCoverage
      fragment.networkFilterDialogBinding!!.checkBox5g.setOnCheckedChangeListener { _, isChecked ->
        fragment.onFilterOptionSelected(isChecked, "lowerCoverage", filterSettings.lowerCoverage)
        filterSettings.lowerCoverage = isChecked
      }

      fragment.networkFilterDialogBinding!!.infoIcon.setOnClickListener(NoOpClickListener)
      fragment.networkFilterDialogBinding!!.closeIcon.setOnClickListener(DismissFiltersListener(fragment))
      val dialogRoot = fragment.networkFilterDialogBinding!!.root

      // Place the dialog just above the operator filter card
      val location = IntArray(2)
      // Screen coordinates of the operator container; location[1] is its top edge.
      fragment.binding.operatorFilterCardView.operatorContainer.getLocationOnScreen(location)
      val anchorHeight = fragment.binding.operatorFilterCardView.operatorContainer.height

      val dialogBuilder = AlertDialog.Builder(requireContext())
      val filtersDialog = dialogBuilder
        .setView(dialogRoot)
        .create()
      fragment.filtersDialog = filtersDialog
      // The title feature is turned off after create but before show.
      filtersDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
      fragment.filtersDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
      val window = fragment.filtersDialog.window
      val lp = window?.attributes
      lp?.gravity = Gravity.TOP
      // With gravity TOP, y is an offset from the top. For example, a container whose top is at
      // 1200 px and whose height is 150 px gives y = 1050, one container height above it.
      lp?.y = location[1] - anchorHeight
      fragment.filtersDialog.show()
    } else if (viewAction == CoverageEvent.ShowThanksAction) {
      // Clears the flag set by RequestBackgroundPermissionAction.
      fragment.hasLoadedOnce = false
      val snackbar = Snackbar.make(requireView(), R.string.background_location_thanks_message, Snackbar.LENGTH_LONG)
      val color = resources.getColor(R.color.backgroundLocationPermissionColorPrimary)
      // The snackbar view's first child is cast to SnackbarContentLayout to reach its message view
      // for recoloring.
      val snackbarContentLayout = (snackbar.view as ViewGroup).getChildAt(0) as SnackbarContentLayout
      val messageTextView = snackbarContentLayout.messageView
      messageTextView.setTextColor(color)
      val colorStateList = ColorStateList.valueOf(resources.getColor(R.color.backgroundLocationPermissionColor))
      // The tint applies to the whole snackbar view, behind the recolored message text.
      snackbar.view.backgroundTintList = colorStateList
      snackbar.show()
    } else if (viewAction == CoverageEvent.RefreshResults) {
      // Close the no-permission banner, then reload the results for the current state.
      fragment.hideNoPermissionCoverage { fragment.coverageViewModel.refresh() }
    }
  }
}
