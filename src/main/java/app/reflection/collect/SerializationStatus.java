package app.reflection.collect;

/**
 * Status codes during recursive serialization, reflection and data collection of programming
 * languages objects and their properties.
 */
public interface SerializationStatus {
  /**
   * persist stores data only on SUCCESS; the limit codes go to onError, with element count checked
   * before string length.
   */
  public static enum Code {
    SUCCESS,

    /**
     * The string form of the collected data is too long, so it was not stored.
     */
    REACHED_LIMIT_STRING_LENGTH,

    /**
     * The number of elements (JSON pairs) of the collected data is too large, so it was not
     * stored.
     */
    REACHED_LIMIT_ELEMENT_SIZE,

    /**
     * Indicates that no configuration was provided.
     */
    CONFIGURATION_NOT_PROVIDED,
  }
}
