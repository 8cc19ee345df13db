package app.reflection.collect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.Buffer;
import java.util.Arrays;
import java.util.List;

import app.reflection.collect.ReflectedMember.MemberType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class can recursively collect {@link Object}s into a JSON representation. It takes into
 * account the safeguards (see {@link SafeguardFilter}) when deciding which members are collected.
 */
public class ObjectSerializer {
  public final Object target;
  public final int depth;
  public final ReflectionConfig config;
  public final SafeguardFilter safeguards;

  public ObjectSerializer(
      Object objectToReflect,
      int depth,
      ReflectionConfig config,
      SafeguardFilter safeguards) {
    this.target = objectToReflect;
    this.depth = depth;
    this.config = config;
    this.safeguards = safeguards;
  }

  /**
   * Collects the given members of the object, such as methods or fields, and puts them into a
   * JSON.
   *
   * @param members The members to reflect on
   * @param collectOnObject The target object which should be collected
   * @param config The configuration deciding whether only zero-argument methods and whether static
   *     members are collected.
   * @return JSONObject representing the reflected fields and methods. Note that the actual values
   *     for the fields or methods are retrieved within this function.
   */
  public final JSONObject collectMembers(
      Object[] members, Object collectOnObject, ReflectionConfig config) {
    // Static and instance members go to separate buckets; the static one is filled even when it
    // will not be emitted.
    JSONObject jsonAllStatic = new JSONObject();
    JSONObject jsonAllMember = new JSONObject();

    // Building a ReflectedMember already reads allowed fields and invokes allowed zero-argument
    // methods, static ones included, so the checks below only decide what is emitted.
    for (Object member : members) {
      // Retrieves fields or methods and their associated value.
      ReflectedMember reflectedMember = new ReflectedMember(member, collectOnObject, safeguards);
      // Apply the safeguard filters to decide if the field or method should be collected.
      if (!reflectedMember.isAllowed()
          // Apply the zero-argument methods filter.
          || (config.collectZeroArgOnly
              && reflectedMember.memberType == MemberType.METHOD
              && ((Method) (reflectedMember.member)).getParameterTypes().length != 0)) {
        // With collectZeroArgOnly off, methods with parameters stay and show a "REQUIRES: ..."
        // text instead of a result.
        continue;
      }
      // Overloaded methods share a name, so a later one replaces an earlier entry in the same
      // bucket.
      String name = reflectedMember.name;

      // Used to put fields or methods into the according bucket depending on whether they are
      // static or not.
      JSONObject jsonResultToFill = reflectedMember.isStatic ? jsonAllStatic : jsonAllMember;

      // Checks run in order: null as "NULL", simple types and text (ReflectedMember's error
      // markers too) via toString, "SELF" for any value of the target's class or a subclass, not
      // only the same instance, then the depth limit, then recursion.
      Object value = reflectedMember.value;
      Object structuredValue;
      if (value == null) {
        // Check for null pointer.
        structuredValue = "NULL";
      } else if (value instanceof Integer
          || value instanceof Byte
          || value instanceof Long
          || value instanceof Float
          || value instanceof Double
          || value instanceof BigDecimal
          || value instanceof BigInteger
          || value instanceof Character
          || value instanceof CharSequence
          || value instanceof Boolean
          || value instanceof Short
          || value instanceof Buffer) {
        // Treat POJO and all String representations by simply collecting the String value. Do not
        // recursively collect fields.
        structuredValue = value.toString();
      } else if (target.getClass().isInstance(value)) {
        // Check recursive self-reference.
        structuredValue = "SELF";
      } else if (depth + 1 >= this.config.maxRecursionLevel) {
        // Check reached max recursion level.
        try {
          // Example with maxRecursionLevel 6: a parent at depth 5 puts this marker holding 5
          // instead of serializing a child at depth 6.
          structuredValue = new JSONObject().put("ERROR_REACHED_MAX_RECURSION", depth);
        } catch (JSONException e) {
          structuredValue = new JSONObject();
        }
      } else {
        // Add a new object with [className, data] to the list of reflected objects.
        JSONObject jsonObj = new JSONObject();

        // De-reference reflected object.
        ObjectSerializer serializer =
            new ObjectSerializer(value, depth + 1, this.config, safeguards);

        // Put data inside Json.
        JSONObject dataJson = serializer.toJson();
        // The nested result is keyed by simple class name, which is empty for anonymous classes.
        String className = value.getClass().getSimpleName();

        try {
          jsonObj.put(className, dataJson);
        } catch (JSONException e) {
        }

        structuredValue = jsonObj;
      }
      try {
        jsonResultToFill.put(name, structuredValue);
      } catch (JSONException e) {
      }
    }

    JSONObject jsonMembers = new JSONObject();
    // "static" appears only when collectStatic is set; "member" is always present, even if empty.
    if (config.collectStatic) {
      try {
        jsonMembers.put("static", jsonAllStatic);
      } catch (JSONException e) {
      }
    }
    try {
      jsonMembers.put("member", jsonAllMember);
    } catch (JSONException e) {
    }
    return jsonMembers;
  }

  /**
   * Collects an object into a JSON representation. Several safeguard filters are applied during
   * this process.
   *
   * @return The object as a JSON representation.
   */
  public JSONObject toJson() {
    // List and array elements keep their parent's depth, so nested lists never raise it; this only
    // catches a depth passed in above the maximum.
    if (config.maxRecursionLevel < depth) {
      // Check reached max recursion level.
      JSONObject jo;
      try {
        jo = new JSONObject().put("ERROR_REACHED_MAX_RECURSION", depth);
      } catch (JSONException e) {
        jo = new JSONObject();
      }
      return jo;
    }

    // A null target, such as a null list element, yields an empty object.
    if (target == null) {
      return new JSONObject();
    }
    // Other primitive arrays such as long[] or byte[] are not matched here and are reflected as
    // plain objects.
    if (target instanceof List
        || target instanceof Object[]
        || target instanceof int[]
        || target instanceof float[]
        || target instanceof double[]
        || target instanceof String[]) {
      Object elements = target;
      // For a collection or array, store its values.
      JSONArray jsonList = new JSONArray();
      JSONObject dataJson;
      if (elements instanceof int[]) {
        // Example: {1, 2, 3} gives "1 2 3"; an empty array gives an empty string.
        StringBuilder vals = new StringBuilder();
        for (int element : (int[]) elements) {
          vals.append(element).append(" ");
        }
        dataJson = new JSONObject();
        try {
          dataJson.put("intValues", vals.toString().trim());
        } catch (JSONException e) {
        }
      } else if (elements instanceof float[]) {
        StringBuilder vals = new StringBuilder();
        for (float element : (float[]) elements) {
          vals.append(element).append(" ");
        }
        dataJson = new JSONObject();
        try {
          dataJson.put("floatValues", vals.toString().trim());
        } catch (JSONException e) {
        }
      } else if (elements instanceof String[]) {
        StringBuilder vals = new StringBuilder();
        for (String element : (String[]) elements) {
          // A null element is appended as "null", and elements containing spaces cannot be split
          // apart again.
          vals.append(element).append(" ");
        }
        dataJson = new JSONObject();
        try {
          dataJson.put("stringValues", vals.toString().trim());
        } catch (JSONException e) {
        }
      } else if (elements instanceof double[]) {
        StringBuilder vals = new StringBuilder();
        for (double element : (double[]) elements) {
          vals.append(element).append(" ");
        }
        dataJson = new JSONObject();
        try {
          dataJson.put("doubleValues", vals.toString().trim());
        } catch (JSONException e) {
        }
      } else {
        if (elements instanceof Object[]) {
          // String[] is also an Object[] but was taken above; other object arrays are viewed as a
          // List so one loop serves both.
          elements = Arrays.asList((Object[]) elements);
        }
        for (Object element : (List<?>) elements) {
          JSONObject jo = new JSONObject();
          ObjectSerializer serializer =
              new ObjectSerializer(element, depth, config, safeguards);
          JSONObject valJson = serializer.toJson();
          // A null element is keyed "NULL" with an empty object, since toJson returns {} for a
          // null target.
          String elemClass = element == null ? "NULL" : element.getClass().getSimpleName();
          try {
            jo.put(elemClass, valJson);
          } catch (JSONException e) {
          }
          jsonList.put(jo);
        }
        dataJson = new JSONObject();
        try {
          dataJson.put("listValues", jsonList);
        } catch (JSONException e) {
        }
      }
      return dataJson;
    }

    Method[] methods;
    Field[] fields;

    // Parse all information from an object.
    methods =
        config.collectPublicOnly ? target.getClass().getMethods() :
                // This get all methods, for all access types.
                target.getClass().getDeclaredMethods();
    fields =
        config.collectPublicOnly ? target.getClass().getFields() :
                // This get all fields, for all access types.
                target.getClass().getDeclaredFields();

    JSONObject dataJson = new JSONObject();
    // Collect members and put them into the JSON.
    JSONObject jsonMethods = collectMembers(methods, target, config);
    try {
      dataJson.put("methods", jsonMethods);
    } catch (JSONException e) {
    }
    JSONObject jsonFields = collectMembers(fields, target, config);
    try {
      dataJson.put("fields", jsonFields);
    } catch (JSONException e) {
    }
    return dataJson;
  }
}
