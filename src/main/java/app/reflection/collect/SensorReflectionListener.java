package app.reflection.collect;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements a {@link SensorEventListener} which, on each sensor change, reflects upon
 * the {@link SensorEvent} and adds the result to the collected JSON.
 */
public class SensorReflectionListener implements SensorEventListener {
  public final ReflectionReporter reporter;
  public final JSONObject json;
  public final ReflectionConfig config;
  /**
   * The JSON is passed in by the caller and written on every sensor callback.
   */
  public final SafeguardFilter safeguards;

  /**
   * Constructor with a {@link JSONObject} parameter to store reflected data.
   *
   * @param reporter The {@link ReflectionReporter} of the current reflection experiment.
   * @param json An object holding the collected reflection data.
   * @param reflectionConfig The configuration of which members are reflected upon, as well as the
   *     configuration for collection filter parameters and more.
   * @param safeguards The safeguard filters applied during the reflection collection.
   */
  public SensorReflectionListener(ReflectionReporter reporter, JSONObject json,
      ReflectionConfig reflectionConfig, SafeguardFilter safeguards) {
    this.reporter = reporter;
    this.json = json;
    this.config = reflectionConfig;
    this.safeguards = safeguards;
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    try {
      // Each event is serialized from depth 0, independent of other collected objects.
      ObjectSerializer serializer = new ObjectSerializer(event, 0, config, safeguards);
      // Every event is put under the same key, so the JSON holds only the most recent event.
      json.put(SensorEvent.class.getSimpleName(), serializer.toJson());
    } catch (JSONException e) {
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
