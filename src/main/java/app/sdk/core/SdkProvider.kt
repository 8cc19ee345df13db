package app.sdk.core

import android.app.Application
import core.util.AppContext
import sdk.collector.core.measurement.state.CollectionState

/** Gives the SDK its context and reports the collection state. */
class SdkProvider {
    fun init(application: Application) {
        // The first caller wins; a later init never replaces an existing context.
        if (AppContext.context == null) {
            AppContext.context = application
        }
    }

    fun sdkState(): CollectionState = CollectionState.getInstance()

    companion object {
        // JvmStatic lets Java call SdkProvider.getInstance() directly.
        @JvmStatic
        val instance: SdkProvider = SdkProvider()
    }
}
