package app.ui.filters;

import android.view.View;

import coverage.map.state.CoverageEvent;
import app.coverage.map.CoverageMapViewModel;

/**
 * Shared click listener for the coverage map screen; the action code picks the behaviour and the
 * fragment supplies the view model it acts on.
 */
public final class ActionClickListener implements View.OnClickListener {

    // Selects which click behaviour this listener performs.
    public final int action;
    public final CoverageMapFragment fragment;

    public ActionClickListener(int action, CoverageMapFragment fragment) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                fragment.getCoverageViewModel().sendEvent(CoverageEvent.DismissFiltersAction.INSTANCE);
                break;
            case 1:
                final CoverageMapViewModel viewModel = fragment.getCoverageViewModel();
                // Toggles the filters panel: a visible panel is closed by event, otherwise the
                // flag is set before the open event is sent.
                if (viewModel.filtersVisible) {
                    viewModel.sendEvent(CoverageEvent.CloseEvent.INSTANCE);
                } else {
                    viewModel.filtersVisible = true;
                    viewModel.sendEvent(CoverageEvent.OpenEvent.INSTANCE);
                }
                break;
            default:
                // Any action code other than 0 or 1 ends in a NullPointerException at click time.
                throw null;
        }
    }
}
