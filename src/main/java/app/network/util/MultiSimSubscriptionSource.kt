package app.network.util

import android.content.Context
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import app.sdk.core.settings.SettingsFlags
import app.sdk.data.common.api.SdkCore
import app.telephony.api.model.SubscriptionDetails
import app.telephony.api.model.SubscriptionRepository

/** Subscription source from API 24: the active subscriptions of the SubscriptionManager. */
class MultiSimSubscriptionSource(
    settings: SettingsFlags,
    sdk: SdkCore,
    private val repository: SubscriptionRepository
) : DefaultSubscriptionSource() {
    /**
     * Always returns the repository passed in at construction; the context is ignored.
     */
    override fun getRepository(ctx: Context?): SubscriptionRepository? = repository

    /**
     * The context and `TelephonyManager` arguments are ignored. The answer comes only from the
     * repository and the system default data subscription.
     */
    override fun getActiveSubscription(ctx: Context?, tm: TelephonyManager?): SubscriptionDetails? {
        val dataId = SubscriptionManager.getDefaultDataSubscriptionId()
        // Returns null when no active subscription has that id, for example when
        // `getDefaultDataSubscriptionId` reports `INVALID_SUBSCRIPTION_ID` (-1).
        return repository.activeSubscriptions.firstOrNull { it.subscriptionId == dataId }
    }
}
