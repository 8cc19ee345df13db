/*
 * Binding for the search card. `inflate` creates the layout, always appends it to the given
 * parent, and collects the input field and the clear and close buttons.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import meteor.test.and.grade.internet.connection.speed.R

class SearchCardViewBinding(val root: View, @JvmField val searchInput: AutoCompleteTextView, val clearButton: ImageButton,
                            val closeButton: ImageButton) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup): SearchCardViewBinding {
            val root = inflater.inflate(R.layout.view_search_card, parent, false)
            // Added to the parent unconditionally, unlike the coverage map binding, which only
            // attaches on request.
            parent.addView(root)
            return SearchCardViewBinding(root, root.findViewById(R.id.searchInput), root.findViewById(R.id.clearButton),
                root.findViewById(R.id.closeButton))
        }
    }
}
