/*
 * Lets a fragment register itself with the implementing host.
 */
package app.main

import androidx.fragment.app.Fragment

interface KeyboardHideListener {
    fun registerFragment(fragment: Fragment)
}
