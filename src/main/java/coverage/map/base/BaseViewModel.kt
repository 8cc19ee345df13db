/*
 * Base view model with two LiveData streams. View states keep the latest value for any observer,
 * while each view action is delivered only once. Both are set from any thread through put.
 */
package coverage.map.base

import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import java.util.concurrent.atomic.AtomicBoolean

interface BaseViewAction

interface ViewState

abstract class BaseViewModel<VS, VA> : ViewModel() {
    private val states = MutableLiveData<VS>()
    private val actions = OnceLiveData<VA>()
    val viewStates: LiveData<VS> get() = states
    val viewActions: LiveData<VA> get() = actions

    open fun setViewState(state: VS) = states.put(state)

    fun sendEvent(action: VA) = actions.put(action)

    private fun <T> MutableLiveData<T>.put(value: T) {
        // On the main thread the value is set at once. Other threads post it, and LiveData keeps
        // only the last of several posts made before the main thread runs.
        if (Looper.myLooper() == Looper.getMainLooper()) setValue(value) else postValue(value)
    }

    /** Delivers each value once: a pending flag is cleared on delivery. */
    private class OnceLiveData<T> : MutableLiveData<T>() {
        private val pending = AtomicBoolean(false)

        override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
            // Only the first observer to see a new value takes it, and an observer that registers
            // later does not get it again.
            super.observe(owner, Observer { if (pending.compareAndSet(true, false)) observer.onChanged(it) })
        }

        override fun setValue(value: T) {
            pending.set(true)
            super.setValue(value)
        }
    }
}
