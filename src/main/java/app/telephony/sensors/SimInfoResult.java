/*
 * Snapshots SIM subscription state at construction and writes it out as one column per SimInfoKey.
 * The constructor fills the active count and the MCC-MNC list from the subscription repository
 * when the global settings flag allows access. On API 22 and later it also picks the active
 * subscription through the provider. toContentValues then derives the default, voice, data and SMS
 * SIM flags live from SubscriptionManager on API 24 and later, and copies per-subscription details
 * from the stored active subscription.
 */
package app.telephony.sensors;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import app.telephony.api.SdkVersion;
import app.telephony.api.data.result.Result;
import app.schedule.EventMonitor.Event;
import app.sdk.data.common.api.field.FieldDescriptor;
import app.telephony.api.model.SubscriptionDetails;
import app.telephony.api.model.SubscriptionProvider;
import app.telephony.api.model.SubscriptionRepository;
import app.sdk.core.settings.SettingsFlags;
import app.network.util.DataUtils;
import core.util.AppContext;

public class SimInfoResult implements Result {
    /**
     * 0 when the repository's own flags deny access or when the repository block is skipped
     * entirely.
     */
    public int activeSimCount;
    /**
     * JSON array text of MCC+MNC strings, or null when the repository block is skipped or finds no
     * subscriptions.
     */
    public String mccmncList;
    /**
     * Set only when an active subscription is found; null makes every SIM role flag null.
     */
    public Integer mActiveSubId;

    public SubscriptionDetails mActiveSubInfo;

    @SuppressLint("NewApi")
    public SimInfoResult(final SubscriptionProvider provider, final TelephonyManager telephonyManager) {
        final Context context = AppContext.context;

        SubscriptionRepository repository = provider.getRepository(context);
        // The global settings flag gates the whole block; inside it, only the count depends on the
        // repository's own flag, while the list is built either way.
        if (repository != null && SettingsFlags.Holder.INSTANCE.isSubscriptionAccessAllowed()) {
            if (repository.flags.isSubscriptionAccessAllowed()) {
                activeSimCount = repository.subscriptionManager.getActiveSubscriptionInfoCount();
            } else {
                activeSimCount = 0;
            }

            List<SubscriptionDetails> activeSubInfos = repository.getActiveSubscriptions();
            List<String> mccmncTuples = new ArrayList<>();

            for (SubscriptionDetails activeSubInfo : activeSubInfos) {
                // Concatenates with no separator: mcc "123" and mnc "45" give "12345", so two SIMs
                // produce a list like ["12345","67890"].
                mccmncTuples.add("" + activeSubInfo.mcc + activeSubInfo.mnc);
            }

            // An empty list leaves mccmncList null, which toContentValues writes as an empty
            // string.
            if (mccmncTuples.size() > 0) {
                mccmncList = new JSONArray(mccmncTuples).toString();
            }
        }

        // Throws NullPointerException if no SdkVersion instance exists, and this check runs before
        // the version test.
        Objects.requireNonNull(SdkVersion.getInstance());
        // Below API 22 the active subscription and its id stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mActiveSubInfo = provider.getActiveSubscription(context, telephonyManager);

            if (mActiveSubInfo != null) {
                mActiveSubId = mActiveSubInfo.subscriptionId;
            }
        }
    }

    /**
     * Gate for the SubscriptionManager default-id lookups in toContentValues.
     */
    public static boolean isApi24OrLater() {
        Objects.requireNonNull(SdkVersion.getInstance());
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Always EMPTY: SIM info never triggers an event.
     */
    @Override public Event getExtraInfo() { return Event.EMPTY; }

    @Override public ContentValues toContentValues(ContentValues contentValues) {
        // Every key is written on each call; a key whose condition fails passes null to
        // DataUtils.addToContentValues.
        for (SimInfoKey key : SimInfoKey.values()) {
            String field = key.getName();
            Object value = null;

            switch (key) {
                case SB_MCCMNC_LIST:
                    value = mccmncList != null ? mccmncList : "";
                    break;
                case SB_ACTIVE_COUNT:
                    value = activeSimCount;
                    break;
                case SB_ID:
                    value = mActiveSubId;
                    break;
                case SB_IS_DEFAULT_SIM:
                    if (isApi24OrLater() && mActiveSubId != null) {
                        // An int is compared to the unboxed Integer, which is safe here because of
                        // the null guard; the result is true only when this subscription is the
                        // system default.
                        value = SubscriptionManager.getDefaultSubscriptionId() ==
                                mActiveSubId;
                    }
                    break;
                case SB_IS_VOICE_SIM:
                    if (isApi24OrLater() && mActiveSubId != null) {
                        value =
                                SubscriptionManager.getDefaultVoiceSubscriptionId() ==
                                        mActiveSubId;
                    }
                    break;
                case SB_IS_DATA_SIM:
                    if (isApi24OrLater() && mActiveSubId != null) {
                        value = SubscriptionManager.getDefaultDataSubscriptionId() ==
                                mActiveSubId;
                    }
                    break;
                case SB_IS_SMS_SIM:
                    if (isApi24OrLater() && mActiveSubId != null) {
                        value = SubscriptionManager.getDefaultSmsSubscriptionId() ==
                                mActiveSubId;
                    }
                    break;
                case SB_DATA_ROAMING:
                    // From here on, fields read the stored active subscription, so they stay null
                    // below API 22 or when no active subscription was found.
                    if (mActiveSubInfo != null) {
                        value = mActiveSubInfo.dataRoaming;
                    }
                    break;
                case SB_CARRIER_NAME:
                    if (mActiveSubInfo != null) {
                        value = mActiveSubInfo.carrierName;
                    }
                    break;
                case SB_DISPLAY_NAME:
                    if (mActiveSubInfo != null) {
                        value = mActiveSubInfo.displayName;
                    }
                    break;
                case SB_NETWORK_ID:
                    if (mActiveSubInfo != null) {
                        // Uses the same concatenation as the list entries: "123" and "45" give
                        // "12345".
                        value = "" + mActiveSubInfo.mcc + mActiveSubInfo.mnc;
                    }
                    break;
                case SB_SLOT_INDEX:
                    if (mActiveSubInfo != null) {
                        value = mActiveSubInfo.simSlotIndex;
                    }
                    break;
                case SB_CARD_ID:
                    if (mActiveSubInfo != null) {
                        value = mActiveSubInfo.cardId;
                    }
                    break;
                case SB_IS_EMBEDDED:
                    if (mActiveSubInfo != null) {
                        value = mActiveSubInfo.isEmbedded;
                    }
                    break;
                case SB_ACTIVE_DATA_ID:
                    if (mActiveSubInfo != null) {
                        value = mActiveSubInfo.activeDataSubscriptionId;
                    }
                    break;
            }

            DataUtils.addToContentValues(contentValues, field, value);
        }

        return contentValues;
    }

    public enum SimInfoKey implements FieldDescriptor {
        /**
         * Each constant carries the version its field was added in and its declared value type,
         * reported through getVersionAdded and getType.
         */
        SB_ACTIVE_COUNT(3000000, Integer.class), SB_MCCMNC_LIST(3000000, JSONObject.class),

        SB_ID(3021000, Integer.class), SB_IS_DEFAULT_SIM(3021000, Boolean.class),
        SB_IS_VOICE_SIM(3021000, Boolean.class), SB_IS_DATA_SIM(3021000, Boolean.class),
        SB_IS_SMS_SIM(3021000, Boolean.class),

        SB_DATA_ROAMING(3021000, Integer.class), SB_CARRIER_NAME(3021000, String.class),
        SB_DISPLAY_NAME(3021000, String.class), SB_NETWORK_ID(3021000, String.class),
        SB_SLOT_INDEX(3021000, Integer.class), SB_CARD_ID(3054000, Integer.class),
        SB_IS_EMBEDDED(3056000, Boolean.class), SB_ACTIVE_DATA_ID(3076000, Integer.class);

        public final int version;
        public final Class type;

        SimInfoKey(final int version, Class type) {
            this.version = version;
            this.type = type;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override public Class getType() { return type; }

        @Override public int getVersionAdded() { return version; }
    }
}
