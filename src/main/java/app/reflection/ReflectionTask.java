package app.reflection;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppBootstrap;
import app.measurement.Instruction;
import app.network.util.DataUtils;
import app.reflection.api.ReflectionMarker;
import app.reflection.collect.AppContextHolder;
import app.reflection.collect.ReflectionConfig;
import app.reflection.collect.ReflectionReporter;
import app.reflection.collect.SafeguardFilter;
import app.reflection.collect.SensorReflectionListener;
import app.sdk.measurement.reflection.ReflectionMeasurement;
import app.telephony.measurement.Measurement;
import app.telephony.measurement.MeasurementType;
import core.util.AppContext;

/**
 * Routine task "reflection": reflects what the remote "reflection_config" names and reports it.
 */
public class ReflectionTask extends Measurement {
  @Override
  public MeasurementType getType() {
    return MeasurementType.REFLECTION;
  }

  @Override
  public int getTimeRequired() {
    return 0;
  }

  @Override
  public void perform(Instruction instruction) {
    Context ctx = AppContext.context;
    // Without a reflection_config object in the settings, the task does nothing and reports
    // nothing.
    JSONObject cfg =
        AppBootstrap.getInstance().config.settings.json.optJSONObject("reflection_config");
    if (cfg == null) {
      return;
    }
    ReflectionConfig config = new ReflectionConfig(cfg);
    SafeguardFilter filter = new SafeguardFilter(
        DataUtils.jsonArrayToStringList(config.methodWhitelist),
        DataUtils.jsonArrayToStringList(config.methodBlacklist),
        DataUtils.jsonArrayToStringList(config.fieldBlacklist));
    ReflectionContext context = new ReflectionContext(
        new ReflectionMeasurement(), new ReflectionSettings(true), AppBootstrap.getInstance().config);
    ReflectionReporter reporter =
        new ReflectionReporter(ctx, new AppContextHolder(ctx), context);
    // Set before any reflection is added.
    reporter.running.set(true);
    JSONObject json = new JSONObject();
    for (String name : DataUtils.jsonArrayToStringList(config.services)) {
      reporter.addReflection(ctx.getSystemService(name), json, config, filter);
    }
    for (String name : DataUtils.jsonArrayToStringList(config.objects)) {
      Measurement m;
      try {
        // A name that is not a MeasurementType is skipped instead of failing the run.
        m = MeasurementType.valueOf(name).getMeasurement();
      } catch (IllegalArgumentException e) {
        continue;
      }
      // Only measurements marked ReflectionMarker are run, and their results are not stored
      // (false).
      if (m instanceof ReflectionMarker) {
        m.perform(new Instruction(instruction.routineName, m.getType(), false));
        reporter.addReflection(m.retrieveResult(), json, config, filter);
      }
    }
    if (config.runSensorScan) {
      SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
      List<SensorReflectionListener> listeners = new ArrayList<>();
      for (Sensor sensor : sm.getSensorList(Sensor.TYPE_ALL)) {
        JSONObject sensorJson = new JSONObject();
        try {
          // Each sensor gets its own object under its name; a second sensor with the same name
          // replaces the first one's entry.
          json.put(sensor.getName(), sensorJson);
        } catch (JSONException e) {
          continue;
        }
        SensorReflectionListener listener =
            new SensorReflectionListener(reporter, sensorJson, config, filter);
        sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        listeners.add(listener);
      }
      // Listeners collect for one second on this thread, which blocks the task, before all are
      // unregistered.
      SystemClock.sleep(1000);
      for (SensorReflectionListener listener : listeners) {
        sm.unregisterListener(listener);
      }
    }
    // getActiveNetwork needs API 23 (M); below that the capabilities are skipped.
    if (config.runNetworkCapabilities && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      ConnectivityManager cm =
          (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      reporter.addReflection(cm.getNetworkCapabilities(cm.getActiveNetwork()), json, config, filter);
    }
    // Reports once, after every section has written into json.
    reporter.report(config, json);
  }
}
