/*
 * Contract for SIM subscription data: a repository built from a Context, and the details of the
 * active subscription for a given TelephonyManager.
 */
package app.telephony.api.model;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Where SIM subscription data comes from.
 */
public interface SubscriptionProvider {
    SubscriptionRepository getRepository(Context ctx);

    SubscriptionDetails getActiveSubscription(Context ctx, TelephonyManager tm);
}
