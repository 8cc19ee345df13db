/*
 * Subscription source that provides nothing: both methods ignore their arguments and return null.
 * The class is open so that a subclass can supply real values.
 */
package app.network.util

import android.content.Context
import android.telephony.TelephonyManager
import app.telephony.api.model.SubscriptionDetails
import app.telephony.api.model.SubscriptionProvider
import app.telephony.api.model.SubscriptionRepository

/** Subscription source below API 24: no repository, no active subscription. */
open class DefaultSubscriptionSource : SubscriptionProvider {
    override fun getRepository(ctx: Context?): SubscriptionRepository? = null

    override fun getActiveSubscription(ctx: Context?, tm: TelephonyManager?): SubscriptionDetails? = null
}
