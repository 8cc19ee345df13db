/*
 * Drives the reflection collector: ObjectSerializer and SafeguardFilter turn objects into JSON,
 * ReflectionReporter stores and uploads the result, and ReflectionTask runs the whole scan from a
 * configuration. Each test gets the Robolectric context, a cleared static database handle, a
 * bootstrap with no settings, and a stub server whose URL is written into the collector's
 * preferences so uploads reach it. Node is built so that each safeguard has something to act on: a
 * static field, a blacklisted field and getter, a getter with arguments, a reference to itself, a
 * two-level chain of children, and an array holding a null.
 */
package app.reflection;

import static app.reflection.collect.SerializationStatus.Code.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import app.config.AppBootstrap;
import app.measurement.Instruction;
import app.network.util.DataUtils;
import app.reflection.collect.*;
import app.sdk.measurement.DatabaseManager;
import app.sdk.measurement.reflection.ReflectionMeasurement;
import app.telephony.measurement.MeasurementType;
import app.telephony.util.PrefsProvider;
import core.util.AppContext;
import sdk.collector.core.config.AppConfig;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReflectionTest {
  /**
   * Inner sits two levels below Node (Node.child.inner), so it reaches the recursion limit of 2.
   */
  public static class Inner { public int v = 1; }
  public static class Child { public Inner inner = new Inner(); }
  public static class Node {
    /**
     * Static, so it is left out when collect_static_methods_and_fields is false.
     */
    public static String CONST = "c";
    public String name = "a";
    public String secret = "s";
    /**
     * A reference back to the same object; the serializer writes "SELF" here instead of recursing
     * into it.
     */
    public Node self = this;
    public Child child = new Child();
    /**
     * The null element checks how the serializer writes null array entries.
     */
    public Object[] items = {"x", null};
    public String getName() { return name; }
    public String getSecret() { return secret; }
    /**
     * Matches the get.* whitelist but takes an argument, so collect_only_zero_argument_methods
     * excludes it.
     */
    public String getWith(int i) { return name; }
    /**
     * Not matched by the get.* whitelist, so it is never collected.
     */
    public String other() { return name; }
  }

  private Application app;
  private StubServer server;

  /**
   * services, maxElements and maxLength are the only parts that vary between tests. Everything
   * else stays fixed: public and zero-argument members only, no statics, get.* methods minus
   * getClass and getSecret, no field named secret, and a recursion depth of 2.
   */
  private static JSONObject cfg(String services, int maxElements, int maxLength) throws Exception {
    return new JSONObject("{scope:{collect_only_public_methods_and_fields:true,"
        + "collect_static_methods_and_fields:false,collect_only_zero_argument_methods:true,"
        + "run_sensor_scan:true,run_network_capabilities:true,services:" + services
        + ",objects:['REFLECTION','UNKNOWN','SYSTEM_STATUS']},"
        + "privacy_safeguards:{method_pattern_whitelist:['get.*'],"
        + "method_pattern_blacklist:['getClass','getSecret'],field_pattern_blacklist:['secret']},"
        + "size_safeguards:{max_recursion_level:2,max_number_of_elements:" + maxElements
        + ",max_string_length:" + maxLength + "}}");
  }

  private ReflectionConfig config;
  private SafeguardFilter filter;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    AppContext.context = app;
    // Clears the static database handle between tests. missingConfigurationStoresAndUploadsNothing
    // calls getInstance before it counts rows.
    DatabaseManager.database = null;
    // An empty bootstrap holds no reflection_config, which
    // missingConfigurationStoresAndUploadsNothing depends on.
    AppBootstrap.getInstance().apply(new JSONObject());
    server = StubServer.start(0, 0);
    // Points the collector's server_url at the stub, so uploads can be read back with
    // server.received("upload").
    PrefsProvider.instance.getPreferences().edit().putString("server_url", server.baseUrl()).commit();
    config = new ReflectionConfig(cfg("[]", 100, 10000));
    filter = filter(config);
  }

  /**
   * Builds the filter from the config's three pattern arrays: method whitelist, method blacklist
   * and field blacklist.
   */
  private static SafeguardFilter filter(ReflectionConfig c) {
    return new SafeguardFilter(DataUtils.jsonArrayToStringList(c.methodWhitelist),
        DataUtils.jsonArrayToStringList(c.methodBlacklist),
        DataUtils.jsonArrayToStringList(c.fieldBlacklist));
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private ReflectionReporter reporter(ReflectionContext ctx) {
    // The context may be null; serialisesObjectByReflection passes null, since addReflection does
    // not use it.
    return new ReflectionReporter(app, new AppContextHolder(app), ctx);
  }

  /**
   * The upload flag is stored in AppConfig as reflection_upload_enabled. The reporter reads it to
   * decide whether to upload the data it stores.
   */
  private ReflectionContext context(boolean upload) throws Exception {
    return new ReflectionContext(new ReflectionMeasurement(), new ReflectionSettings(true),
        new AppConfig(new JSONObject().put("reflection_upload_enabled", upload)));
  }

  private static JSONObject member(JSONObject o, String kind) throws Exception {
    // Picks the kind of member, "methods" or "fields", and then the "member" object inside it.
    return o.getJSONObject(kind).getJSONObject("member");
  }

  @Test
  public void serialisesObjectByReflection() throws Exception {
    JSONObject json = new JSONObject();
    // The output is keyed by the object's simple class name, and under it by "methods" and
    // "fields".
    reporter(null).addReflection(new Node(), json, config, filter);
    assertEquals("a", member(json.getJSONObject("Node"), "methods").getString("getName"));
    assertEquals("a", member(json.getJSONObject("Node"), "fields").getString("name"));
  }

  @Test
  public void safeguardsFilterMembers() throws Exception {
    JSONObject o = new ObjectSerializer(new Node(), 0, config, filter).toJson();
    // other(): not whitelisted; getSecret/getClass: blacklisted; getWith: takes arguments.
    assertEquals(Arrays.asList("getName"), names(member(o, "methods")));
    JSONObject fields = member(o, "fields");
    assertFalse(fields.has("secret"));
    // The static field appears neither as a field member nor under a "static" key.
    assertFalse(fields.has("CONST") || o.getJSONObject("fields").has("static"));
    // without a method blacklist the field blacklist still applies
    JSONObject partial = cfg("[]", 100, 10000);
    partial.getJSONObject("privacy_safeguards").remove("method_pattern_blacklist");
    ReflectionConfig c = new ReflectionConfig(partial);
    // Both the filter and the config are rebuilt from the reduced JSON, so secret is excluded by
    // the field blacklist alone.
    assertFalse(member(new ObjectSerializer(new Node(), 0, c, filter(c)).toJson(), "fields").has("secret"));
  }

  private static List<String> names(JSONObject o) {
    return DataUtils.jsonArrayToStringList(o.names());
  }

  @Test
  public void marksSelfReferenceRecursionAndArrays() throws Exception {
    JSONObject fields = member(new ObjectSerializer(new Node(), 0, config, filter).toJson(), "fields");
    assertEquals("SELF", fields.getString("self"));
    JSONObject child = fields.getJSONObject("child").getJSONObject("Child");
    // Node is level 0 and child is level 1, so inner at level 2 is replaced by an
    // ERROR_REACHED_MAX_RECURSION marker with value 1.
    assertEquals(1, member(child, "fields").getJSONObject("inner").getInt("ERROR_REACHED_MAX_RECURSION"));
    // The array is keyed by its type name "Object[]", with its elements under listValues. Each
    // element is wrapped under its own type name, and the null element becomes an empty "NULL"
    // object.
    JSONArray items = fields.getJSONObject("items").getJSONObject("Object[]").getJSONArray("listValues");
    assertTrue(items.getJSONObject(0).has("String"));
    assertEquals(0, items.getJSONObject(1).getJSONObject("NULL").length());
  }

  @Test
  public void reportsRunStoresNotifiesAndUploads() throws Exception {
    ReflectionContext ctx = context(true);
    boolean[] notified = {false};
    ctx.measurement.listener = () -> notified[0] = true;
    ReflectionReporter reporter = reporter(ctx);
    // Set first so the test can check that report clears the flag when it finishes.
    reporter.running.set(true);
    JSONObject data = new JSONObject().put("k", "v");
    reporter.report(config, data);
    assertEquals(SUCCESS, ctx.measurement.status);
    assertTrue(notified[0]);
    assertFalse(reporter.running.get());
    // Sorted by _id descending, so the first row is the newest one written.
    try (Cursor c = DatabaseManager.database.query("reflection", new String[] {"DATA"},
        null, null, null, null, "_id DESC")) {
      assertTrue(c.moveToFirst());
      assertEquals(data.toString(), c.getString(0));
    }
    // The upload body holds the type REFLECTION and the data as a string, matching the stored row.
    JSONObject body = new JSONObject(server.received("upload").get(0));
    assertEquals("REFLECTION", body.getString("type"));
    assertEquals(data.toString(), body.getString("data"));
  }

  @Test
  public void limitsGiveErrorCodesAndPolicyStopsUpload() throws Exception {
    // The data holds three elements (a, b and the nested c), and the text "long text".
    JSONObject data = new JSONObject().put("a", 1).put("b", new JSONObject().put("c", "long text"));
    // Each row gives a config, the upload flag and the expected status. Allowing two elements
    // gives REACHED_LIMIT_ELEMENT_SIZE. Allowing four elements but only 20 characters gives
    // REACHED_LIMIT_STRING_LENGTH. Loose limits with upload disabled give SUCCESS.
    Object[][] cases = {{new ReflectionConfig(cfg("[]", 2, 1000)), true, REACHED_LIMIT_ELEMENT_SIZE},
        {new ReflectionConfig(cfg("[]", 4, 20)), true, REACHED_LIMIT_STRING_LENGTH},
        {new ReflectionConfig(cfg("[]", 4, 1000)), false, SUCCESS}};
    for (Object[] c : cases) {
      ReflectionContext ctx = context((Boolean) c[1]);
      reporter(ctx).report((ReflectionConfig) c[0], data);
      assertEquals(c[2], ctx.measurement.status);
    }
    // No case uploads: the first two stop at their limit, and the third has upload turned off.
    assertTrue(server.received("upload").isEmpty());
  }

  @Test
  public void reflectsSensorEvents() throws Exception {
    SensorManager sm = app.getSystemService(SensorManager.class);
    Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
    JSONObject json = new JSONObject();
    // The listener serialises each event it gets into the shared json, using the same config and
    // filter.
    sm.registerListener(new SensorReflectionListener(null, json, config, filter), sensor,
        SensorManager.SENSOR_DELAY_NORMAL);
    shadowOf(sm).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {7f}).build());
    JSONObject values = member(json.getJSONObject("SensorEvent"), "fields").getJSONObject("values");
    // A float array is written under its type name "float[]", with its values joined as text under
    // floatValues, so 7f reads as "7.0".
    assertEquals("7.0", values.getJSONObject("float[]").getString("floatValues"));
  }

  @Test
  public void taskReflectsConfiguredTargetsAndReports() throws Exception {
    // The task reads its config from the bootstrap's settings.reflection_config. Here the config
    // asks for the power service, a sensor scan, network capabilities and the SYSTEM_STATUS
    // object.
    AppBootstrap.getInstance().apply(new JSONObject().put("settings",
        new JSONObject().put("reflection_config", cfg("['power']", 100000, 1000000))));
    Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
    // Shadow sensors have no name by default. Setting mName makes the scan key this sensor as
    // "light".
    ReflectionHelpers.setField(sensor, "mName", "light");
    shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
    ReflectionTask task = new ReflectionTask();
    task.perform(new Instruction("reflection", MeasurementType.REFLECTION, false));
    // The upload's data field is JSON in a string, so it is parsed a second time to read the keys.
    JSONObject data = new JSONObject(new JSONObject(server.received("upload").get(0)).getString("data"));
    assertTrue(data.has("PowerManager"));
    assertTrue(data.has("NetworkCapabilities"));
    assertTrue(data.has("light"));
    assertTrue(data.has("SystemStatusResult"));
  }

  @Test
  public void missingConfigurationStoresAndUploadsNothing() throws Exception {
    ReflectionTask task = new ReflectionTask();
    task.perform(new Instruction("reflection", MeasurementType.REFLECTION, false));
    // The handle was cleared in setUp; getInstance sets it again so the row count below can run
    // against it.
    DatabaseManager.getInstance();
    assertEquals(0, DatabaseUtils.queryNumEntries(DatabaseManager.database, "reflection"));
    assertTrue(server.received("upload").isEmpty());
  }
}
