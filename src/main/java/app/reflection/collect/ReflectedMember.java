package app.reflection.collect;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * This class represents a method or field retreived by Java Reflection.
 */
public class ReflectedMember {
  public enum MemberType {
    FIELD,
    METHOD,
  }

  public final Object owner;
  public final SafeguardFilter safeguard;

  /**
   * The {@link Field} or {@link Method} subject which this wrapper represents.
   */
  public Object member;

  /**
   * Indicates if this represents a {@link Field} or a {@link Method}. The field {@link #member} can
   * be safely cast to the according class.
   */
  public MemberType memberType;

  /**
   * Name of this method or field.
   */
  public String name;

  /**
   * Boolean flag to indicate if the method or field is static.
   */
  public boolean isStatic;

  /**
   * The value as retrieved by reflection.
   */
  public Object value;

  /**
   * Values are fetched here: allowed fields are read and allowed zero-argument methods invoked at
   * construction. A member that is not allowed keeps a null value.
   */
  public ReflectedMember(Object object, Object objectToReflect,
      SafeguardFilter reflectionSafeguard) {
    this.owner = objectToReflect;
    this.safeguard = reflectionSafeguard;
    this.member = object;

    Object fetchedValue = null;

    // Assign type to value and retrieve info of class.
    if (object instanceof Field) {
      this.memberType = MemberType.FIELD;
      Field field = (Field) object;
      name = field.getName();
      isStatic = Modifier.isStatic(field.getModifiers());

      // Fetch actual value.
      if (isAllowed()) {
        try {
          field.setAccessible(true);
          fetchedValue = field.get(owner);
        } catch (IllegalAccessException e) {
          // Failures become marker strings, which ObjectSerializer emits as plain text.
          fetchedValue = "ILLEGAL ACCESS EXCEPTION";
        } catch (IllegalArgumentException e) {
          fetchedValue = "ILLEGAL ARGUMENT EXCEPTION";
        } catch (NullPointerException e) {
          fetchedValue = "NULL POINTER EXCEPTION";
        }
        value = fetchedValue;
      }
    } else if (object instanceof Method) {
      this.memberType = MemberType.METHOD;
      Method method = (Method) object;
      name = method.getName();
      isStatic = Modifier.isStatic(method.getModifiers());

      if (isAllowed()) {
        Class<?>[] parameterTypes = method.getParameterTypes();
        // Methods with parameters are never invoked; the value lists their types, e.g. "REQUIRES:
        // int String".
        if (parameterTypes.length > 0) {
          StringBuilder paramTypes = new StringBuilder();
          for (Class<?> paramType : method.getParameterTypes()) {
            paramTypes.append(paramType.getSimpleName()).append(" ");
          }
          fetchedValue = "REQUIRES: " + paramTypes.toString().trim();
        } else {
          try {
            method.setAccessible(true);
            // For a static method the owner argument is ignored. Exceptions thrown inside the
            // method arrive wrapped as InvocationTargetException.
            fetchedValue = method.invoke(owner);
          } catch (IllegalAccessException e) {
            fetchedValue = "ILLEGAL ACCESS EXCEPTION";
          } catch (IllegalArgumentException e) {
            fetchedValue = "ILLEGAL ARGUMENT EXCEPTION";
          } catch (NullPointerException e) {
            fetchedValue = "NULL POINTER EXCEPTION";
          } catch (InvocationTargetException e) {
            fetchedValue = "INVOCATION TARGET EXCEPTION";
          } catch (NoClassDefFoundError e) {
            fetchedValue = "NO CLASS FOUND";
          }
        }
        value = fetchedValue;
      }
    }
  }

  /**
   * Indicates if a Field or Method is allowed to be fetched.
   *
   * <p>This check is based on the Method blacklist and their whitelist and the field blacklist.
   *
   * @return True if the field or method is allowed to be reflected upon.
   */
  public boolean isAllowed() {
    final SafeguardFilter reflectionSafeguard = safeguard;
    final String memberName = name;
    final MemberType type = memberType;
    boolean allowed = false;

    if (reflectionSafeguard == null) {
      throw new NullPointerException();
    }

    // Fields pass unless a blacklist pattern matches. Methods must match the whitelist and no
    // blacklist pattern, so an empty whitelist admits no method.
    if (type == MemberType.FIELD) {
      allowed = true;
      if (reflectionSafeguard.matchesAny(memberName, reflectionSafeguard.fieldBlacklist)) {
        allowed = false;
      }
    } else if (type == MemberType.METHOD) {
      allowed = true;
      if (!reflectionSafeguard.matchesAny(memberName, reflectionSafeguard.methodWhitelist)) {
        allowed = false;
      } else if (reflectionSafeguard.matchesAny(memberName, reflectionSafeguard.methodBlacklist)) {
        allowed = false;
      }
    } else {
      // Reached when the wrapped object is neither a Field nor a Method, since memberType then
      // stays null.
      throw new RuntimeException("Unexpected type" + type);
    }
    return allowed;
  }


}
