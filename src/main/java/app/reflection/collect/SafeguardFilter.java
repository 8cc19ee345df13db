package app.reflection.collect;

import java.util.List;
import java.util.regex.Pattern;

/**
 * This class encapsulates all safeguard filters that are applied to on which methods or fields are
 * reflected upon.
 */
public class SafeguardFilter {
  public final List<String> methodWhitelist;
  public final List<String> methodBlacklist;
  public final List<String> fieldBlacklist;

  public SafeguardFilter(
      List<String> methodWhitelist, List<String> methodBlacklist, List<String> fieldBlacklist) {
    this.methodWhitelist = methodWhitelist;
    this.methodBlacklist = methodBlacklist;
    this.fieldBlacklist = fieldBlacklist;
  }

  /**
   * Each pattern must match the whole name: ".*Id" matches "getId" but not "getIdentity". An empty
   * list matches nothing; patterns are recompiled on every call.
   */
  public final boolean matchesAny(String name, List<String> whitelistOrBlacklist) {
    for (String pattern : whitelistOrBlacklist) {
      if (Pattern.compile(pattern).matcher(name).matches()) {
        return true;
      }
    }
    return false;
  }
}
