/*
 * Copies one SubscriptionInfo into final fields at construction, so later reads do not touch the
 * framework object. MCC and MNC come as strings from API 29 on and are formatted from integers
 * below that. Fields that need API 28, 29 or 30 stay null on older releases.
 */
package app.telephony.api.model;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.Locale;

/**
 * The values of one active subscription; boxed values stay null below their API level.
 */
@SuppressLint("NewApi")
public class SubscriptionDetails {
    public final String mcc;
    public final String mnc;
    public final int subscriptionId;
    public final Integer dataRoaming;
    public final String carrierName;
    public final String displayName;
    public final Integer simSlotIndex;
    public final Integer cardId;
    public final Boolean isEmbedded;
    public final Integer activeDataSubscriptionId;

    public SubscriptionDetails(SubscriptionInfo info) {
        int sdk = Build.VERSION.SDK_INT;
        // Below API 29 the integers are zero-padded: MCC 1 becomes "001" and MNC 5 becomes "05",
        // while a three-digit MNC such as 310 stays "310".
        mcc = sdk >= 29 ? info.getMccString() : String.format(Locale.US, "%03d", info.getMcc());
        mnc = sdk >= 29 ? info.getMncString() : String.format(Locale.US, "%02d", info.getMnc());
        subscriptionId = info.getSubscriptionId();
        dataRoaming = info.getDataRoaming();
        // CharSequence values become Strings, and a null name stays null instead of turning into
        // the text "null".
        carrierName = info.getCarrierName() == null ? null : info.getCarrierName().toString();
        displayName = info.getDisplayName() == null ? null : info.getDisplayName().toString();
        simSlotIndex = info.getSimSlotIndex();
        cardId = sdk >= 29 ? info.getCardId() : null;
        isEmbedded = sdk >= 28 ? info.isEmbedded() : null;
        // This static call reads the device's active data subscription, so it is the same for
        // every instance built at the same moment and may differ from subscriptionId.
        activeDataSubscriptionId = sdk >= 30 ? SubscriptionManager.getActiveDataSubscriptionId() : null;
    }
}
