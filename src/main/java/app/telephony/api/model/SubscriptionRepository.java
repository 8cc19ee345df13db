/*
 * Lists the active subscriptions as SubscriptionDetails. It reads the SubscriptionManager only
 * when the flags allow subscription access, and entries keep the manager's order.
 */
package app.telephony.api.model;

import android.annotation.SuppressLint;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

import app.sdk.core.settings.SettingsFlags;
import app.sdk.data.common.api.SdkCore;

/**
 * Active subscriptions read from the SubscriptionManager.
 */
public class SubscriptionRepository {
    public final SubscriptionManager subscriptionManager;
    public final SettingsFlags flags;

    public SubscriptionRepository(SubscriptionManager manager, SettingsFlags flags, SdkCore sdk) {
        this.subscriptionManager = manager;
        this.flags = flags;
    }

    @SuppressLint({"MissingPermission", "NewApi"})
    public List<SubscriptionDetails> getActiveSubscriptions() {
        List<SubscriptionDetails> list = new ArrayList<>();
        // A missing manager or a missing READ_PHONE_STATE grant yields an empty list, not null, so
        // callers can iterate without checks.
        if (subscriptionManager == null || !flags.isSubscriptionAccessAllowed()) {
            return list;
        }
        // The framework call may return null, and that case also ends as an empty list.
        List<SubscriptionInfo> infos = subscriptionManager.getActiveSubscriptionInfoList();
        if (infos != null) {
            for (SubscriptionInfo info : infos) {
                list.add(new SubscriptionDetails(info));
            }
        }
        return list;
    }
}
