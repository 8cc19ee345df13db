/*
 * Holds the state of one reflection run: a result object created with the run, a listener set by
 * the caller, and a status code.
 */
package app.sdk.measurement.reflection;

import app.reflection.ReflectionListener;
import app.reflection.ReflectionResult;
import app.reflection.collect.SerializationStatus;

/**
 * One reflection run: its result, listener and final status.
 */
public class ReflectionMeasurement {
  public final ReflectionResult result = new ReflectionResult();
  public ReflectionListener listener;
  /**
   * Null until finish() or onError() sets it. The last of those calls wins, so a later finish()
   * overwrites an earlier error code.
   */
  public SerializationStatus.Code status;

  public void finish() {
    status = SerializationStatus.Code.SUCCESS;
  }

  public void onError(SerializationStatus.Code code) {
    status = code;
  }
}
