package app.reflection;

/**
 * Notified when a reflection run has been stored.
 */
public interface ReflectionListener {
  /**
   * Takes no arguments, so the listener learns only that a run was stored.
   */
  void onFinished();
}
