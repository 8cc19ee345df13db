/*
 * Reads a snapshot of telephony state once, at construction, and exposes it as a Result keyed by
 * TelephonyKey. The snapshot covers the serving cell location, network and SIM operator codes and
 * names, call and data state, carrier ids, modem counts and several system settings. Each platform
 * call is gated on API level and granted permissions, and any value that cannot be read keeps its
 * default. getValue maps each key to a field by the key's ordinal and returns null for
 * radio-specific fields whose validity flag is false. toContentValues walks every key to build one
 * database row.
 */
package app.telephony.sensors;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import app.sdk.core.settings.SettingsFlags;
import app.network.util.DataUtils;
import app.sdk.data.common.api.SdkCore;
import app.sdk.data.common.api.field.FieldDescriptor;
import app.schedule.EventMonitor.Event;
import app.sdk.data.common.api.network.NetworkTypeDetector;
import app.telephony.api.data.result.Result;
import core.util.AppContext;

public class CellTelephonyState implements Result {
   /**
    * Set only when the constructor receives a non-null manager; otherwise it stays null and every
    * manager-derived field keeps its default.
    */
   public TelephonyManager telephonyManager;
   /**
    * Stays null when no manager is given, when location permission is missing, or when the
    * platform throws SecurityException, and then neither the CDMA block nor the GSM block at the
    * end of the constructor is filled.
    */
   public CellLocation cellLocation = null;
   /**
    * The constructor never sets this flag or the lteValid, wcdmaValid, gsmSignalValid and
    * cdmaSignalValid flags, so the groups they gate read null from getValue until something
    * assigns them.
    */
   public boolean cellInfoPopulated;
   /**
    * Set to true only when the cell location is a CdmaCellLocation; it gates the five base-station
    * values (cases 1 to 5 of getValue).
    */
   public boolean cdmaValid;
   public int cdmaBaseStationId;
   public int cdmaBaseStationLatitude;
   public int cdmaBaseStationLongitude;
   public int cdmaNetworkId;
   public int cdmaSystemId;
   public boolean lteValid;
   public int lteCi;
   public int lteMcc;
   public int lteMnc;
   public int ltePci;
   public int lteTac;
   /**
    * Boxed fields such as this one, lteConnectionStatus, lteRssnr, lteRsrq, gsmArfcn, gsmBsic and
    * wcdmaUarfcn are returned by getValue without any validity check, so a null here is itself the
    * marker for "not available".
    */
   public Integer lteEarfcn = null;
   public int lteTimingAdvance;
   public Integer lteConnectionStatus = null;
   public Integer lteRssnr = null;
   public Integer lteRsrq = null;
   public int lteAsu;
   public int lteDbm;
   public int lteLevel;
   /**
    * GSM has two separate flags: gsmCellValid gates CID and LAC, and gsmSignalValid gates MCC,
    * MNC, ASU, dBm and level.
    */
   public boolean gsmCellValid;
   public boolean gsmSignalValid;
   public boolean wcdmaValid;
   public int wcdmaCid;
   public int wcdmaLac;
   public int wcdmaMcc;
   public int wcdmaMnc;
   public int wcdmaPsc;
   public int csWcdmaAsu;
   public int csWcdmaDbm;
   public int csWcdmaLevel;
   public Integer wcdmaUarfcn = null;
   public int networkTypeInt;
   public int callState;
   /**
    * Stays null below Lollipop or when no application context exists; otherwise it holds true only
    * when the mobile_data setting reads 1.
    */
   public Boolean dataEnabled;
   public int dataState;
   public int dataActivity;
   public boolean networkRoaming;
   public String networkId;
   public String networkIdSim;
   public String networkName;
   public String networkNameSim;
   public boolean cdmaSignalValid;
   public int cdmaAsu;
   public int cdmaDbm;
   public int cdmaEcio;
   public int cdmaLevel;
   public int evdoDbm;
   public int evdoEcio;
   public int evdoLevel;
   public int evdoSnr;
   public int gsmCid;
   public int gsmLac;
   public int gsmMcc;
   public int gsmMnc;
   public Integer gsmArfcn = null;
   public Integer gsmBsic = null;
   public int gsmAsu;
   public int gsmDbm;
   public int gsmLevel;
   /**
    * Null when there is no context or when the preferred_network_mode setting is absent.
    */
   public Integer preferredNetworkMode;
   /**
    * Defaults to 0 and is replaced only on API 24 or later when phone-state permission is granted.
    */
   public Integer voiceNetworkType = 0;
   public Integer activeModemCount = null;
   public Integer supportedModemCount = null;
   /**
    * -1 and the empty names are kept on devices below API 28 or 29, and also when the platform
    * returns a null name.
    */
   public int simCarrierId = -1;
   public String simCarrierName = "";
   public int simSpecificCarrierId = -1;
   public String simSpecificCarrierName = "";
   public String cellsInfo = "";
   /**
    * Tri-state: TRUE, FALSE, or null when the setting is absent, there is no context, or the API
    * level is below 29.
    */
   public Boolean adaptiveConnectivityEnabled;

   @SuppressLint({"MissingPermission", "NewApi"})
   public CellTelephonyState(TelephonyManager manager, NetworkTypeDetector networkTypeDetector) {
      super();
      SettingsFlags settingsFlags = SettingsFlags.Holder.INSTANCE;
      // Throws NullPointerException when SdkCore has no instance; this happens before any
      // telephony call, so no partial snapshot is built.
      if (SdkCore.getInstance() == null) {
         throw null;
      }

      int sdkInt = Build.VERSION.SDK_INT;
      if (manager != null) {
         this.telephonyManager = manager;
         // The SecurityException is swallowed so that the rest of the snapshot is still captured
         // without a location.
         if (settingsFlags.hasLocationPermission()) {
            try {
               this.cellLocation = manager.getCellLocation();
            } catch (SecurityException ignored) {
            }
         }

         this.networkTypeInt = networkTypeDetector.getNetworkType(manager);
         // getVoiceNetworkType needs API 24 and phone-state permission. It is called on the stored
         // field, which was just assigned from manager.
         if (settingsFlags.hasPhoneStatePermission() && sdkInt >= Build.VERSION_CODES.N) {
            this.voiceNetworkType = this.telephonyManager.getVoiceNetworkType();
         }

         this.callState = manager.getCallState();
         this.networkRoaming = manager.isNetworkRoaming();
         // If getDataState throws SecurityException, DATA_UNKNOWN is recorded instead of failing
         // the whole snapshot.
         int state = TelephonyManager.DATA_UNKNOWN;

         try {
            state = manager.getDataState();
         } catch (SecurityException ignored) {
         }

         this.dataState = state;
         this.dataActivity = manager.getDataActivity();
         this.networkId = manager.getNetworkOperator();
         this.networkIdSim = manager.getSimOperator();
         this.networkName = manager.getNetworkOperatorName();
         this.networkNameSim = manager.getSimOperatorName();
         // Carrier ids need API 28, and the specific carrier ids need API 29. Checking for a null
         // name keeps the empty default, because String.valueOf on a null reference would store
         // the text "null".
         if (sdkInt >= Build.VERSION_CODES.P) {
            this.simCarrierId = manager.getSimCarrierId();
            CharSequence carrierName = manager.getSimCarrierIdName();
            if (carrierName != null) {
               this.simCarrierName = String.valueOf(carrierName);
            }
         }

         if (sdkInt >= Build.VERSION_CODES.Q) {
            this.simSpecificCarrierId = manager.getSimSpecificCarrierId();
            CharSequence specificCarrierName = manager.getSimSpecificCarrierIdName();
            if (specificCarrierName != null) {
               this.simSpecificCarrierName = String.valueOf(specificCarrierName);
            }
         }

         // Both modem counts need API 30; below that they stay null rather than 0.
         if (sdkInt >= Build.VERSION_CODES.R) {
            this.activeModemCount = manager.getActiveModemCount();
            this.supportedModemCount = manager.getSupportedModemCount();
         }
      }

      Context context = AppContext.context;
      if (context != null) {
         try {
            // From API 17 the preferred mode is read from Settings.Global, and earlier from
            // Settings.Secure. getInt without a default throws SettingNotFoundException when the
            // key is absent, and that case is turned into null.
            if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
               this.preferredNetworkMode = android.provider.Settings.Global.getInt(context.getContentResolver(), "preferred_network_mode");
            } else {
               this.preferredNetworkMode = android.provider.Settings.Secure.getInt(context.getContentResolver(), "preferred_network_mode");
            }
         } catch (Settings.SettingNotFoundException e) {
            this.preferredNetworkMode = null;
         }

         boolean mobileDataOn = false;
         // Because the default is 0, a missing mobile_data entry counts as off; below Lollipop
         // dataEnabled is left null, not false.
         if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            if (android.provider.Settings.Global.getInt(AppContext.context.getContentResolver(), "mobile_data", 0) == 1) {
               mobileDataOn = true;
            }

            this.dataEnabled = mobileDataOn;
         }

         if (sdkInt >= Build.VERSION_CODES.Q) {
            int adaptiveSetting;
            // Traced cases: a stored 1 gives TRUE, 0 gives FALSE, and -1 (absent, or no context)
            // gives null. Any other value, for example 2, matches no branch and leaves the field
            // as it was, which is null because nothing assigned it earlier.
            resolveAdaptive: {
               Context currentContext = AppContext.context;
               adaptiveSetting = -1;
               if (currentContext != null) {
                  adaptiveSetting = android.provider.Settings.Secure.getInt(currentContext.getContentResolver(), "adaptive_connectivity_enabled", -1);
               }

               if (adaptiveSetting != -1) {
                  if (adaptiveSetting != 0) {
                     if (adaptiveSetting == 1) {
                        this.adaptiveConnectivityEnabled = Boolean.TRUE;
                        break resolveAdaptive;
                     }
                  } else {
                     this.adaptiveConnectivityEnabled = Boolean.FALSE;
                     break resolveAdaptive;
                  }
               } else {
                  this.adaptiveConnectivityEnabled = null;
               }
            }
         }
      }

      // CdmaCellLocation is tested first. A GSM location fills only CID and LAC and sets
      // gsmCellValid but not gsmSignalValid, so the GSM MCC, MNC and signal values still read
      // null.
      CellLocation location = this.cellLocation;
      if (location instanceof CdmaCellLocation) {
         this.cdmaValid = true;
         CdmaCellLocation cdmaLocation = (CdmaCellLocation) location;
         this.cdmaBaseStationId = cdmaLocation.getBaseStationId();
         this.cdmaBaseStationLatitude = cdmaLocation.getBaseStationLatitude();
         this.cdmaBaseStationLongitude = cdmaLocation.getBaseStationLongitude();
         this.cdmaNetworkId = cdmaLocation.getNetworkId();
         this.cdmaSystemId = cdmaLocation.getSystemId();
      } else if (location instanceof GsmCellLocation) {
         this.gsmCellValid = true;
         GsmCellLocation gsmLocation = (GsmCellLocation) location;
         this.gsmCid = gsmLocation.getCid();
         this.gsmLac = gsmLocation.getLac();
      }
   }

   @Override
   public Event getExtraInfo() {
      return Event.EMPTY;
   }

   /**
    * Picks the field by the key's ordinal, so each case number must match TelephonyKey's
    * declaration order; inserting or reordering a constant shifts every later case. A descriptor
    * that is not a TelephonyKey fails the cast with ClassCastException. Example: CDMA_LAT has
    * ordinal 1, so it returns cdmaBaseStationLatitude when cdmaValid is true and null otherwise.
    * Ordinals above 65 return null.
    */
   public Object getValue(FieldDescriptor descriptor) {
      Object value;
      int ordinal = ((TelephonyKey) descriptor).ordinal();

      switch(ordinal) {
         case 0:
            return this.cellInfoPopulated;
         case 1:
            if (this.cdmaValid) {
               value = this.cdmaBaseStationLatitude;
            } else {
               value = null;
            }
            return value;
         case 2:
            if (this.cdmaValid) {
               value = this.cdmaBaseStationLongitude;
            } else {
               value = null;
            }
            return value;
         case 3:
            if (this.cdmaValid) {
               value = this.cdmaNetworkId;
            } else {
               value = null;
            }
            return value;
         case 4:
            if (this.cdmaValid) {
               value = this.cdmaSystemId;
            } else {
               value = null;
            }
            return value;
         case 5:
            if (this.cdmaValid) {
               value = this.cdmaBaseStationId;
            } else {
               value = null;
            }
            return value;
         // Cases 6 to 13 (the CDMA and EVDO signal values) depend on cdmaSignalValid, not on the
         // cdmaValid flag used for the base-station cases above.
         case 6:
            if (this.cdmaSignalValid) {
               value = this.cdmaAsu;
            } else {
               value = null;
            }
            return value;
         case 7:
            if (this.cdmaSignalValid) {
               value = this.cdmaDbm;
            } else {
               value = null;
            }
            return value;
         case 8:
            if (this.cdmaSignalValid) {
               value = this.cdmaEcio;
            } else {
               value = null;
            }
            return value;
         case 9:
            if (this.cdmaSignalValid) {
               value = this.cdmaLevel;
            } else {
               value = null;
            }
            return value;
         case 10:
            if (this.cdmaSignalValid) {
               value = this.evdoDbm;
            } else {
               value = null;
            }
            return value;
         case 11:
            if (this.cdmaSignalValid) {
               value = this.evdoEcio;
            } else {
               value = null;
            }
            return value;
         case 12:
            if (this.cdmaSignalValid) {
               value = this.evdoLevel;
            } else {
               value = null;
            }
            return value;
         case 13:
            if (this.cdmaSignalValid) {
               value = this.evdoSnr;
            } else {
               value = null;
            }
            return value;
         case 14:
            if (this.gsmCellValid) {
               value = this.gsmCid;
            } else {
               value = null;
            }
            return value;
         case 15:
            if (this.gsmCellValid) {
               value = this.gsmLac;
            } else {
               value = null;
            }
            return value;
         case 16:
            if (this.gsmSignalValid) {
               value = this.gsmMcc;
            } else {
               value = null;
            }
            return value;
         case 17:
            if (this.gsmSignalValid) {
               value = this.gsmMnc;
            } else {
               value = null;
            }
            return value;
         case 18:
            value = this.gsmArfcn;
            return value;
         case 19:
            value = this.gsmBsic;
            return value;
         case 20:
            if (this.gsmSignalValid) {
               value = this.gsmAsu;
            } else {
               value = null;
            }
            return value;
         case 21:
            if (this.gsmSignalValid) {
               value = this.gsmDbm;
            } else {
               value = null;
            }
            return value;
         case 22:
            if (this.gsmSignalValid) {
               value = this.gsmLevel;
            } else {
               value = null;
            }
            return value;
         // Cases 23 to 35 are gated by lteValid, apart from EARFCN, connection status, RSRQ and
         // RSSNR, which are boxed and returned as they are.
         case 23:
            if (this.lteValid) {
               value = this.lteCi;
            } else {
               value = null;
            }
            return value;
         case 24:
            if (this.lteValid) {
               value = this.lteMcc;
            } else {
               value = null;
            }
            return value;
         case 25:
            if (this.lteValid) {
               value = this.lteMnc;
            } else {
               value = null;
            }
            return value;
         case 26:
            if (this.lteValid) {
               value = this.ltePci;
            } else {
               value = null;
            }
            return value;
         case 27:
            if (this.lteValid) {
               value = this.lteTac;
            } else {
               value = null;
            }
            return value;
         case 28:
            value = this.lteEarfcn;
            return value;
         case 29:
            value = this.lteConnectionStatus;
            return value;
         case 30:
            if (this.lteValid) {
               value = this.lteAsu;
            } else {
               value = null;
            }
            return value;
         case 31:
            if (this.lteValid) {
               value = this.lteDbm;
            } else {
               value = null;
            }
            return value;
         case 32:
            value = this.lteRsrq;
            return value;
         case 33:
            value = this.lteRssnr;
            return value;
         case 34:
            if (this.lteValid) {
               value = this.lteLevel;
            } else {
               value = null;
            }
            return value;
         case 35:
            if (this.lteValid) {
               value = this.lteTimingAdvance;
            } else {
               // Cases 36 to 44 are gated by wcdmaValid, except UARFCN at 41, which is boxed and
               // returned as it is.
               value = null;
            }
            return value;
         case 36:
            if (this.wcdmaValid) {
               value = this.wcdmaCid;
            } else {
               value = null;
            }
            return value;
         case 37:
            if (this.wcdmaValid) {
               value = this.wcdmaLac;
            } else {
               value = null;
            }
            return value;
         case 38:
            if (this.wcdmaValid) {
               value = this.wcdmaMcc;
            } else {
               value = null;
            }
            return value;
         case 39:
            if (this.wcdmaValid) {
               value = this.wcdmaMnc;
            } else {
               value = null;
            }
            return value;
         case 40:
            if (this.wcdmaValid) {
               value = this.wcdmaPsc;
            } else {
               value = null;
            }
            return value;
         case 41:
            value = this.wcdmaUarfcn;
            return value;
         case 42:
            if (this.wcdmaValid) {
               value = this.csWcdmaAsu;
            } else {
               value = null;
            }
            return value;
         case 43:
            if (this.wcdmaValid) {
               value = this.csWcdmaDbm;
            } else {
               value = null;
            }
            return value;
         case 44:
            if (this.wcdmaValid) {
               value = this.csWcdmaLevel;
            } else {
               value = null;
            }
            return value;
         // From case 45 on, values are returned without any flag check, including nulls from
         // fields the constructor left unset.
         case 45:
            return this.networkTypeInt;
         // The name is derived from networkTypeInt when it is read, so the name and number columns
         // come from the same field.
         case 46:
            return DataUtils.getNetworkTypeName(this.networkTypeInt);
         case 47:
            return this.callState;
         case 48:
            return this.dataEnabled;
         case 49:
            return this.dataState;
         case 50:
            return this.dataActivity;
         case 51:
            return this.networkRoaming;
         case 52:
            return this.networkId;
         case 53:
            return this.networkIdSim;
         case 54:
            return this.networkName;
         case 55:
            return this.networkNameSim;
         case 56:
            return this.preferredNetworkMode;
         case 57:
            return this.voiceNetworkType;
         case 58:
            return this.cellsInfo;
         case 59:
            return this.simCarrierId;
         case 60:
            return this.simCarrierName;
         case 61:
            return this.simSpecificCarrierId;
         case 62:
            return this.simSpecificCarrierName;
         case 63:
            return this.activeModemCount;
         case 64:
            return this.supportedModemCount;
         case 65:
            return this.adaptiveConnectivityEnabled;
         default:
            return null;
      }
   }

   /**
    * Adds one entry per TelephonyKey to the caller's ContentValues and returns that same object.
    * Each entry is named by the key's constant name and filled by getValue. Every key is visited,
    * so fields that were not captured are passed to DataUtils.addToContentValues as null.
    */
   @Override
   public ContentValues toContentValues(ContentValues values) {
      TelephonyKey[] keys = TelephonyKey.values();
      int count = keys.length;

      for(int index = 0; index < count; ++index) {
         TelephonyKey key = keys[index];
         DataUtils.addToContentValues(values, key.getName(), this.getValue(key));
      }

      return values;
   }

   /**
    * Reports a move only when the new cell id and area code are both known (not -1) and at least
    * one of them differs from the last values. Example: (5, 7) against last (5, 7) gives false,
    * (6, 7) against (5, 7) gives true, and (-1, 7) gives false whatever the last values were.
    */
   public final boolean hasLocationChanged(int cellId, int areaCode, int lastCellId, int lastAreaCode) {
      boolean changed;
      if (cellId != -1 && areaCode != -1 && (cellId != lastCellId || areaCode != lastAreaCode)) {
         changed = true;
      } else {
         changed = false;
      }

      return changed;
   }

   /**
    * Column descriptors for this snapshot. name() is the column name, type is the column's value
    * class, and version is what getVersionAdded reports. Declaration order fixes the ordinals that
    * getValue switches on, so a new key must go at the end and also needs a matching case.
    */
   public enum TelephonyKey implements FieldDescriptor {
      CI_POPULATED(3000000, Boolean.class),
      CDMA_LAT(3000000, Integer.class),
      CDMA_LNG(3000000, Integer.class),
      CDMA_NET_ID(3000000, Integer.class),
      CDMA_SYS_ID(3000000, Integer.class),
      CDMA_BSID(3000000, Integer.class),
      CS_CDMA_ASU(3000000, Integer.class),
      CS_CDMA_DBM(3000000, Integer.class),
      CS_CDMA_ECIO(3000000, Integer.class),
      CS_CDMA_LEVEL(3000000, Integer.class),
      CS_EVDO_DBM(3000000, Integer.class),
      CS_EVDO_ECIO(3000000, Integer.class),
      CS_EVDO_LEVEL(3000000, Integer.class),
      CS_EVDO_SNR(3000000, Integer.class),
      GSM_CID(3000000, Integer.class),
      GSM_LAC(3000000, Integer.class),
      GSM_MCC(3000000, Integer.class),
      GSM_MNC(3000000, Integer.class),
      GSM_ARFCN(3016000, Integer.class),
      GSM_BSIC(3016000, Integer.class),
      CS_GSM_ASU(3000000, Integer.class),
      CS_GSM_DBM(3000000, Integer.class),
      CS_GSM_LEVEL(3000000, Integer.class),
      LTE_CI(3000000, Integer.class),
      LTE_MCC(3000000, Integer.class),
      LTE_MNC(3000000, Integer.class),
      LTE_PCI(3000000, Integer.class),
      LTE_TAC(3000000, Integer.class),
      LTE_EARFCN(3016000, Integer.class),
      LTE_CI_CONNECTION_STATUS(3038000, Integer.class),
      CS_LTE_ASU(3000000, Integer.class),
      CS_LTE_DBM(3000000, Integer.class),
      CS_LTE_RSRQ(3038000, Integer.class),
      CS_LTE_RSSNR(3038000, Integer.class),
      CS_LTE_LEVEL(3000000, Integer.class),
      CS_LTE_TIMING_ADVANCE(3000000, Integer.class),
      WCDMA_CID(3000000, Integer.class),
      WCDMA_LAC(3000000, Integer.class),
      WCDMA_MCC(3000000, Integer.class),
      WCDMA_MNC(3000000, Integer.class),
      WCDMA_PSC(3000000, Integer.class),
      WCDMA_UARFCN(3016000, Integer.class),
      CS_WCDMA_ASU(3000000, Integer.class),
      CS_WCDMA_DBM(3000000, Integer.class),
      CS_WCDMA_LEVEL(3000000, Integer.class),
      NETWORK_TYPE_INT(3000000, Integer.class),
      NETWORK_TYPE(3000000, String.class),
      CALL_STATE(3000000, Integer.class),
      DATA_ENABLED(4038, Boolean.class),
      DATA_STATE(3000000, Integer.class),
      DATA_ACTIVITY(3000000, Integer.class),
      IS_NETWORK_ROAMING(3000000, Integer.class),
      NETWORK_ID(3000000, String.class),
      NETWORK_ID_SIM(3000000, String.class),
      NETWORK_NAME(3000000, String.class),
      NETWORK_NAME_SIM(3000000, String.class),
      PREFERRED_NETWORK_MODE(3012000, Integer.class),
      VOICE_NETWORK_TYPE_INT(3014000, Integer.class),
      CELLS_INFO(3039000, String.class),
      SIM_CARRIER_ID(3041000, Integer.class),
      SIM_CARRIER_NAME(3051000, String.class),
      SIM_SPECIFIC_CARRIER_ID(3051000, Integer.class),
      SIM_SPECIFIC_CARRIER_NAME(3051000, String.class),
      ACTIVE_MODEM_COUNT(3060000, Integer.class),
      SUPPORTED_MODEM_COUNT(3060000, Integer.class),
      ADAPTIVE_CONNECTIVITY_ENABLED(3078000, Boolean.class);

      public final Class type;
      public final int version;

      private TelephonyKey(int version, Class type) {
         this.type = type;
         this.version = version;
      }

      @Override
      public String getName() {
         return this.name();
      }

      @Override
      public Class getType() {
         return this.type;
      }

      @Override
      public int getVersionAdded() {
         return this.version;
      }
   }
}
