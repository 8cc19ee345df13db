/*
 * Sends one measurement's data straight to the upload URL as a JSON object and reports whether the
 * post succeeded. urlProvider must be set before send() is called.
 */
package app.sdk.upload;

import org.json.JSONObject;

import app.sdk.measurement.DatabaseManager;
import app.sdk.measurement.reflection.ReflectionMeasurement;
import app.telephony.api.config.RemoteConfig;
import app.telephony.measurement.MeasurementType;
import app.upload.UploadScheduler;
import sdk.collector.core.endpoint.UrlProvider;
import sdk.collector.core.measurement.state.CollectionState;

/**
 * Posts one run's data to the upload endpoint at once; a stored row stays for the standard upload.
 */
public class Uploader {
  public static final class Holder {
    public static final Uploader INSTANCE = new Uploader();
  }

  public enum Mode { IMMEDIATE }

  public UrlProvider urlProvider;

  public boolean send(MeasurementType type, ReflectionMeasurement measurement, DatabaseManager db,
      Mode mode, RemoteConfig config) {
    try {
      // The body has three keys: the collection id, the type's constant name (CELL gives
      // "type":"CELL") and the result data. The returned boolean comes straight from
      // UploadScheduler.post.
      return UploadScheduler.post(urlProvider.uploadUrl(), new JSONObject()
          .put("collection_id", CollectionState.getInstance().getId())
          .put("type", type.name())
          .put("data", measurement.result.data));
    } catch (Exception e) {
      // Any exception raised while building the JSON, getting the URL or posting becomes false, so
      // callers see a failure flag and never an exception.
      return false;
    }
  }
}
