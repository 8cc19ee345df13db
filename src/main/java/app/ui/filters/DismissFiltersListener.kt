package app.ui.filters

import android.view.View

class DismissFiltersListener(val fragment: CoverageMapFragment) :
    View.OnClickListener {

    override fun onClick(view: View) {
        fragment.filtersDialog.dismiss()

        // Drops the fragment's filter dialog binding once the filters dialog is dismissed.
        fragment.networkFilterDialogBinding = null
    }
}
