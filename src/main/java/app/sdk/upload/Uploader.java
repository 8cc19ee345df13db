package app.sdk.upload;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.sdk.measurement.DatabaseManager;
import app.sdk.measurement.reflection.ReflectionMeasurement;
import app.telephony.api.config.RemoteConfig;
import app.telephony.measurement.MeasurementType;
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
    HttpURLConnection conn = null;
    try {
      byte[] body = new JSONObject()
          .put("collection_id", CollectionState.getInstance().getId())
          .put("type", type.name())
          .put("data", measurement.result.data)
          .toString().getBytes(StandardCharsets.UTF_8);
      conn = (HttpURLConnection) new URL(urlProvider.uploadUrl()).openConnection();
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = conn.getOutputStream()) {
        out.write(body);
      }
      int code = conn.getResponseCode();
      return code >= 200 && code < 300;
    } catch (Exception e) {
      return false;
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }
}
