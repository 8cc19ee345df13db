/*
 * Shows the search card's clear button whenever the field has text and hides it when the text is
 * empty or null.
 */
package meteor.test.and.grade.internet.connection.speed.search

import android.text.Editable
import android.text.TextWatcher
import android.view.View

class SearchTextWatcher(private val searchCardView: SearchCardView) : TextWatcher {

    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
        // no implementation
    }

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        // no implementation
    }

    override fun afterTextChanged(editable: Editable?) {
        if (editable.isNullOrEmpty()) {
            // INVISIBLE rather than GONE keeps the button's layout space, so the field does not
            // shift as it toggles.
            searchCardView.binding.clearButton.visibility = View.INVISIBLE
        } else {
            searchCardView.binding.clearButton.visibility = View.VISIBLE
        }
    }
}
