package app.sdk.upload;

import java.util.Locale;

import app.telephony.api.config.RemoteConfig;
import app.telephony.measurement.MeasurementType;
import sdk.collector.core.config.AppConfig;

/**
 * Decides from the remote configuration whether results of a type are uploaded at once.
 */
public class UploadPolicy {
  public static final class Holder {
    public static final UploadPolicy INSTANCE = new UploadPolicy();
  }

  public RemoteConfig remoteConfig;

  public boolean shouldUpload(MeasurementType type) {
    // The key is the lowercased type name plus "_upload_enabled"; a missing key means upload.
    // remoteConfig must be a non-null AppConfig, or this throws.
    return ((AppConfig) remoteConfig).settings.getBoolean(
        type.name().toLowerCase(Locale.US) + "_upload_enabled", true);
  }
}
