package app.util;

import android.content.ContentValues;

import java.util.ArrayList;

public class ContentValuesUtils {
  /**
   * Removes entries with a null value or a key that is not a plain SQL identifier.
   */
  public static void validate(ContentValues cv) {
    // Loops over a copy of the keys so that removing entries doesn't disturb the iteration.
    for (String key : new ArrayList<>(cv.keySet())) {
      if (cv.get(key) == null || !key.matches("[A-Za-z_][A-Za-z0-9_]*")) {
        cv.remove(key);
      }
    }
  }
}
