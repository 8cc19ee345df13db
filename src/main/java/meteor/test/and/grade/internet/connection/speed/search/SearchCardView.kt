/*
 * Builds a search card from an inflated layout and routes the input field's text changes, editor
 * actions and item clicks, plus the close and clear buttons' clicks, to handler objects. Each
 * handler is given the card itself. Callers install their reactions with the set methods, and the
 * card exposes them through read-only properties that stay null until set. The clear button starts
 * invisible.
 */
package meteor.test.and.grade.internet.connection.speed.search

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.databinding.SearchCardViewBinding
import app.ui.filters.CityListAdapter

/** The card's views, as Kotlin of this package reads them (`binding` of a SearchCardView). */
val SearchCardView.binding: SearchCardViewBinding get() = views

class SearchCardView(context: Context, attrs: AttributeSet?) : CardView(context, attrs) {
    /**
     * Declared before init, so the inflated views already exist when init attaches the listeners.
     */
    val views: SearchCardViewBinding = SearchCardViewBinding.inflate(LayoutInflater.from(context), this)

    /** For Java (SearchCardClickListener); hidden from Kotlin so that `binding` inside `with(searchCardView)` in
     *  CoverageMapFragment stays the fragment's own. */
    @Deprecated("Java only", level = DeprecationLevel.HIDDEN)
    @JvmField val binding: SearchCardViewBinding = views

    /**
     * Private and replaced only through the set methods; a later set call overwrites the earlier
     * reaction.
     */
    private var closeClickBlock: (() -> Unit)? = null
    private var editorActionBlock: ((TextView, Int, KeyEvent?) -> Unit)? = null
    private var itemClickBlock: ((Any?) -> Unit)? = null

    val closeClick: (() -> Unit)? get() = closeClickBlock
    val editorActionListener: ((TextView, Int, KeyEvent?) -> Unit)? get() = editorActionBlock
    val itemClick: ((Any?) -> Unit)? get() = itemClickBlock

    /**
     * Each button gets its own listener instance, told apart by the number passed with the card.
     */
    init {
        views.searchInput.addTextChangedListener(SearchTextWatcher(this))
        views.searchInput.setOnEditorActionListener(EditorActionHandler(this))
        views.searchInput.onItemClickListener = ItemClickHandler(this)
        views.closeButton.setOnClickListener(SearchCardClickListener(0, this))
        views.clearButton.setOnClickListener(SearchCardClickListener(1, this))
        views.clearButton.visibility = View.INVISIBLE
    }

    fun setCloseClick(block: () -> Unit) {
        closeClickBlock = block
    }

    fun setEditorActionListener(block: (TextView, Int, KeyEvent?) -> Unit) {
        editorActionBlock = block
    }

    fun setItemClick(block: (Any?) -> Unit) {
        itemClickBlock = block
    }

    fun setAdapter(adapter: CityListAdapter) {
        views.searchInput.setAdapter(adapter)
    }
}
