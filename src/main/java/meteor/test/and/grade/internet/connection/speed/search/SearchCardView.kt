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
import unnamed.SearchCardClickListener

class SearchCardView(context: Context, attrs: AttributeSet?) : CardView(context, attrs) {
    @JvmField val binding: SearchCardViewBinding = SearchCardViewBinding.inflate(LayoutInflater.from(context), this)

    private var closeClickBlock: (() -> Unit)? = null
    private var editorActionBlock: ((TextView, Int, KeyEvent?) -> Unit)? = null
    private var itemClickBlock: ((Any?) -> Unit)? = null

    val closeClick: (() -> Unit)? get() = closeClickBlock
    val editorActionListener: ((TextView, Int, KeyEvent?) -> Unit)? get() = editorActionBlock
    val itemClick: ((Any?) -> Unit)? get() = itemClickBlock

    init {
        binding.searchInput.addTextChangedListener(SearchTextWatcher(this))
        binding.searchInput.setOnEditorActionListener(EditorActionHandler(this))
        binding.searchInput.onItemClickListener = ItemClickHandler(this)
        binding.closeButton.setOnClickListener(SearchCardClickListener(0, this))
        binding.clearButton.setOnClickListener(SearchCardClickListener(1, this))
        binding.clearButton.visibility = View.INVISIBLE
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
        binding.searchInput.setAdapter(adapter)
    }
}
