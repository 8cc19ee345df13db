/*
 * Hosts the coverage map fragment and hides the soft keyboard when a touch starts outside the
 * focused text field.
 */
package app.main

import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.ui.filters.CoverageMapFragment
import app.util.hideSoftKeyboard

class MainActivity : AppCompatActivity(), KeyboardHideListener {
    private var fragment: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start. After recreation, the fragment manager restores the existing
        // fragment, and replacing again would discard that restored instance.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, CoverageMapFragment()).commit()
        }
    }

    override fun registerFragment(fragment: Fragment) {
        this.fragment = fragment
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val focused = currentFocus
        if (event.action == MotionEvent.ACTION_DOWN && focused is EditText) {
            val bounds = Rect()
            focused.getGlobalVisibleRect(bounds)
            // Raw coordinates are screen-relative, matching the global visible rect. The keyboard
            // is hidden through the registered fragment's view, so nothing happens until a
            // fragment has registered.
            if (!bounds.contains(event.rawX.toInt(), event.rawY.toInt())) fragment?.view?.hideSoftKeyboard()
        }
        // The event is always passed on, so the touched view still receives it.
        return super.dispatchTouchEvent(event)
    }
}
