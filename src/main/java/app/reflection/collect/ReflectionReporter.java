package app.reflection.collect;

import android.content.ContentValues;
import android.content.Context;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import app.telephony.api.config.RemoteConfig;
import app.sdk.measurement.DatabaseManager;
import app.telephony.measurement.MeasurementType;
import app.reflection.ReflectionContext;
import app.reflection.ReflectionListener;
import app.sdk.measurement.reflection.ReflectionMeasurement;
import app.reflection.ReflectionResult;
import sdk.collector.core.endpoint.UrlProvider;
import app.telephony.util.PrefsProvider;
import app.sdk.upload.UploadPolicy;
import app.sdk.upload.Uploader;
import app.util.ContentValuesUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ReflectionReporter checks the collected reflection data against the size limits of the
 * configuration and hands it on to be stored and uploaded.
 */
public class ReflectionReporter {
  /**
   * Running holds the status of whether the Reflection is running. It is reset once the collected
   * data has been handled.
   */
  public AtomicBoolean running = new AtomicBoolean(false);

  /**
   * The Android {@link Context} of this reporter.
   */
  public Context context;

  public AppContextHolder contextHolder;

  /**
   * Receives the collected data or the error status.
   */
  public SerializationStatus sink;

  /**
   * sink must be a ReflectionContext: persist casts it in both the success and the error branch.
   */
  public ReflectionReporter(Context context, AppContextHolder contextHolder,
      SerializationStatus sink) {
    this.context = context;
    this.contextHolder = contextHolder;
    this.sink = sink;
  }

  /**
   * Counts the elements of the JSON, descending into nested objects; each value that is not an
   * object counts as one element.
   */
  public final int countElements(JSONObject json) {
    // Example: {"a":1,"b":{"c":2,"d":3}} counts 3. An array or a JSON null counts as one element,
    // an empty nested object as none.
    Iterator<String> keys = json.keys();
    int count = 0;
    while (keys.hasNext()) {
      String key = keys.next();
      try {
        count += countElements((JSONObject) json.get(key));
      } catch (JSONException | ClassCastException e) {
        count++;
      }
    }
    return count;
  }

  /**
   * Checks the collected data against the size limits. If they are kept, the data is stored,
   * optionally written to the "reflection" table and uploaded; otherwise the error status is
   * reported.
   *
   * @param json The collected data.
   * @param reflectionConfig The configuration of the reflection experiment which holds the limits.
   */
  public final void persist(JSONObject json, ReflectionConfig reflectionConfig) {

    int maxElements = reflectionConfig.maxElements;
    SerializationStatus.Code status;

    // Check the size of the result data against the limits.
    if (countElements(json) >= maxElements) {
      status = SerializationStatus.Code.REACHED_LIMIT_ELEMENT_SIZE;
    } else if (json.toString().length() >= reflectionConfig.maxStringLength) {
      status = SerializationStatus.Code.REACHED_LIMIT_STRING_LENGTH;
    } else {
      status = SerializationStatus.Code.SUCCESS;
    }
    // Both branches end by resetting running, so a rejected result does not block the next run.
    if (status == SerializationStatus.Code.SUCCESS) {
      ReflectionContext reflectionContext = (ReflectionContext) sink;
      // The data is set on the result before fillContentValues, so the stored row carries it.
      reflectionContext.measurement.result.data = json.toString();
      if (reflectionContext.settings.storeLocally) {
        DatabaseManager.getInstance();
        ReflectionResult result = reflectionContext.measurement.result;
        ContentValues values = new ContentValues();
        result.fillContentValues(values);
        ContentValuesUtils.validate(values);
        DatabaseManager.database.insert("reflection", null, values);
      }
      // The listener is told before any upload starts and before the measurement is finished.
      ReflectionListener listener = reflectionContext.measurement.listener;
      if (listener != null) {
        listener.onFinished();
      }
      ReflectionMeasurement measurement = reflectionContext.measurement;
      RemoteConfig remoteConfig = reflectionContext.remoteConfig;
      // UploadPolicy and Uploader are shared instances; each call overwrites their remoteConfig
      // and urlProvider.
      UploadPolicy uploadPolicy = UploadPolicy.Holder.INSTANCE;
      uploadPolicy.remoteConfig = remoteConfig;
      if (uploadPolicy.shouldUpload(MeasurementType.REFLECTION)) {
        UrlProvider urlProvider = UrlProvider.create(PrefsProvider.instance);
        Uploader uploader = Uploader.Holder.INSTANCE;
        uploader.urlProvider = urlProvider;
        uploader.send(MeasurementType.REFLECTION, measurement, DatabaseManager.getInstance(),
            Uploader.Mode.IMMEDIATE, remoteConfig);
      }
      measurement.finish();
    } else {
      ((ReflectionContext) sink).measurement.onError(status);
    }
    // Reset running status to make sure next experiment can run again.
    running.set(false);
  }

  /**
   * Checks the collected data against the size limits and persists it.
   */
  public void report(ReflectionConfig reflectionConfig, JSONObject collectedData) {
    // The argument order differs from persist.
    persist(collectedData, reflectionConfig);
  }

  /**
   * Calls a {@link ObjectSerializer} to retrieve a JSON representation of the provided
   * {@link Object} and adds it under its simple class name to the given {@link JSONObject}.
   *
   * @param object The current object for which fields and methods should be reflected.
   * @param json The current JSON to which the JSON representation of the reflected object will be
   *     added to.
   * @param reflectionConfig The current reflection configuration with safeguards.
   * @param safeguards The safeguard filters applied to the members of the object.
   */
  public final void addReflection(
      Object object, JSONObject json, ReflectionConfig reflectionConfig, SafeguardFilter safeguards) {
    // A null object adds nothing. Objects with the same simple class name share a key, so a later
    // one replaces an earlier one.
    if (object != null) {
      // Top-level objects start at depth 0.
      ObjectSerializer serializer =
          new ObjectSerializer(object, 0, reflectionConfig, safeguards);
      // Put data inside json.
      JSONObject objectJson = serializer.toJson();
      String className = object.getClass().getSimpleName();
      try {
        json.put(className, objectJson);
      } catch (JSONException e) {
      }
    }
  }
}
