/*
 * Bundles a reflection measurement run with its settings and remote configuration in three final
 * fields, and implements `SerializationStatus`, whose methods this class does not override.
 */
package app.reflection;

import app.reflection.collect.SerializationStatus;
import app.sdk.measurement.reflection.ReflectionMeasurement;
import app.telephony.api.config.RemoteConfig;

/**
 * The run, settings and remote configuration a {@link app.reflection.collect.ReflectionReporter}
 * reports to.
 */
public class ReflectionContext implements SerializationStatus {
  public final ReflectionMeasurement measurement;
  public final ReflectionSettings settings;
  public final RemoteConfig remoteConfig;

  public ReflectionContext(ReflectionMeasurement measurement, ReflectionSettings settings,
      RemoteConfig remoteConfig) {
    this.measurement = measurement;
    this.settings = settings;
    this.remoteConfig = remoteConfig;
  }
}
