/*
 * Immutable holder saying whether reflection results are stored locally.
 */
package app.reflection;

public class ReflectionSettings {
  public final boolean storeLocally;

  public ReflectionSettings(boolean storeLocally) {
    this.storeLocally = storeLocally;
  }
}
