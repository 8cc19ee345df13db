/*
 * Handles clicks on a search card, with the constructor's action code choosing the behaviour: 0
 * closes the search input's dropdown and then runs the card's close callback, and 1 empties the
 * search input.
 */
package meteor.test.and.grade.internet.connection.speed.search;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SearchCardClickListener implements View.OnClickListener {

    // Selects which click behaviour this listener performs.
    public final int action;
    public final SearchCardView searchCard;

    public SearchCardClickListener(int action, SearchCardView searchCard) {
        this.action = action;
        this.searchCard = searchCard;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                searchCard.binding.searchInput.dismissDropDown();
                final Function0<Unit> closeClick = searchCard.getCloseClick();
                // With no close callback set, this click only dismisses the dropdown.
                if (closeClick != null) {
                    closeClick.invoke();
                }
                break;
            case 1:
                searchCard.binding.searchInput.setText("");
                break;
            default:
                throw null;
        }
    }
}
