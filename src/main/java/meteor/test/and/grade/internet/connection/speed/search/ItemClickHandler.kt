/*
 * Passes the tapped row's adapter item to the search card's itemClick callback, doing nothing when
 * no callback is set.
 */
package meteor.test.and.grade.internet.connection.speed.search

import android.view.View
import android.widget.AdapterView

class ItemClickHandler(private val searchCardView: SearchCardView) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        val item = parent.adapter.getItem(position)
        searchCardView.itemClick?.invoke(item)
    }
}
