package app.reflection.collect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object of this class represents the configuration of the reflection experiment. It is parsed
 * from a JSON object.
 */
public class ReflectionConfig {
  /**
   * Flag to indicate if only public methods and fields should be collected, or all methods and
   * fields of the target program.
   */
  public boolean collectPublicOnly = false;

  /**
   * Flag to indicate if Static methods and fields should be collected also.
   */
  public boolean collectStatic = false;

  /**
   * Flag to indicate if only methods that don't require parameters should be collected.
   */
  public boolean collectZeroArgOnly = true;

  /**
   * Flag to indicate if the reflection experiment should collect information about the sensors in
   * the device.
   */
  public boolean runSensorScan = false;

  /**
   * Flag to indicate if NetworkCapabilities of the current ActiveNetwork should be collected.
   */
  public boolean runNetworkCapabilities = true;

  /**
   * The list of services from which to retreive information by reflection.
   */
  public JSONArray services = new JSONArray();

  /**
   * List of objects from which to retrieve information by reflection.
   */
  public JSONArray objects = new JSONArray();

  /**
   * List of regular expressions to accept methods in the reflection experiment.
   *
   * <p>Example:
   *
   * <pre>
   *   ".*Id"
   * </pre>
   */
  public JSONArray methodWhitelist = new JSONArray();

  /**
   * List of regular expressions to exclude methods in the reflection experiment.
   *
   * <p>Example:
   *
   * <pre>
   *   ".*Id"
   * </pre>
   */
  public JSONArray methodBlacklist = new JSONArray();

  /**
   * List of regular expressions to exclude fields in the reflection experiment.
   *
   * <p>Example:
   *
   * <pre>
   *   ".*Id"
   * </pre>
   */
  public JSONArray fieldBlacklist = new JSONArray();

  /**
   * Maximum allowed recursion level for reflecting on objects and their references.
   */
  public int maxRecursionLevel = 6;

  /**
   * If the collected data has at least this number of elements, it is not stored and an error
   * status is reported instead.
   */
  public int maxElements = 10000;

  /**
   * If the string form of the collected data has at least this length, it is not stored and an
   * error status is reported instead.
   */
  public int maxStringLength = 100000;

  /**
   * Each section is parsed in its own try: a missing or non-object "scope", "privacy_safeguards"
   * or "size_safeguards" keeps that section's defaults without affecting the others.
   */
  public ReflectionConfig(JSONObject data) {
    try {
      // Parsing scope and identify the reflectable information options.
      // A missing key keeps its default; the keys after it are still read.
      JSONObject scope = data.getJSONObject("scope");
      collectPublicOnly = scope.optBoolean("collect_only_public_methods_and_fields", collectPublicOnly);
      collectStatic = scope.optBoolean("collect_static_methods_and_fields", collectStatic);
      collectZeroArgOnly = scope.optBoolean("collect_only_zero_argument_methods", collectZeroArgOnly);
      runSensorScan = scope.optBoolean("run_sensor_scan", runSensorScan);
      runNetworkCapabilities = scope.optBoolean("run_network_capabilities", runNetworkCapabilities);
      // An absent or non-array value keeps the current list; a present array replaces it entirely.
      services = optArray(scope, "services", services);
      objects = optArray(scope, "objects", objects);
    } catch (JSONException e) {
    }
    try {
      // Parse privacy safeguards: method whitelist and blacklist, field blacklist.
      JSONObject dataSafeguards = data.getJSONObject("privacy_safeguards");
      // The whitelist defaults to empty, and with an empty whitelist no method is collected at
      // all.
      methodWhitelist = optArray(dataSafeguards, "method_pattern_whitelist", methodWhitelist);
      methodBlacklist = optArray(dataSafeguards, "method_pattern_blacklist", methodBlacklist);
      fieldBlacklist = optArray(dataSafeguards, "field_pattern_blacklist", fieldBlacklist);
    } catch (JSONException e) {
    }
    try {
      // Parse size safeguards.
      JSONObject dataSafeguards = data.getJSONObject("size_safeguards");
      // Example with the default 6: nested objects are serialized down to depth 5, and a depth-6
      // child becomes an error marker.
      maxRecursionLevel = dataSafeguards.optInt("max_recursion_level", maxRecursionLevel);
      // Counted by ReflectionReporter.countElements, where nested objects count only their leaves.
      maxElements = dataSafeguards.optInt("max_number_of_elements", maxElements);
      // Measured on the compact toString() form of the whole result.
      maxStringLength = dataSafeguards.optInt("max_string_length", maxStringLength);
    } catch (JSONException e) {
    }
  }

  /** The array under the key, or the fallback when the key is missing or holds no array. */
  private static JSONArray optArray(JSONObject json, String key, JSONArray fallback) {
    JSONArray array = json.optJSONArray(key);
    return array != null ? array : fallback;
  }
}
