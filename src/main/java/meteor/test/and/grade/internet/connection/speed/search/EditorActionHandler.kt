/*
 * Forwards only the keyboard's Done action to the search card's editorActionListener and consumes
 * it. Any other action returns false, so default handling still runs.
 */
package meteor.test.and.grade.internet.connection.speed.search

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

class EditorActionHandler(private val searchCardView: SearchCardView) : TextView.OnEditorActionListener {

    override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            searchCardView.editorActionListener?.invoke(textView!!, actionId, event)
            return true
        }
        return false
    }
}
