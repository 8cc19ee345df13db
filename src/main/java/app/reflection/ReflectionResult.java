/*
 * Describes the reflection table's single column and fills a `ContentValues` row from the `data`
 * field.
 */
package app.reflection;

import android.content.ContentValues;

import app.sdk.data.common.api.field.FieldDescriptor;

/**
 * A row of table "reflection": the collected JSON text.
 */
public class ReflectionResult {
  /**
   * Gives the column metadata (name, value type and version number) through `FieldDescriptor`;
   * `DATA` is the only column.
   */
  public enum ReflectionKey implements FieldDescriptor {
    DATA(3000000, String.class);

    private final int versionAdded;
    private final Class type;

    ReflectionKey(int versionAdded, Class type) {
      this.versionAdded = versionAdded;
      this.type = type;
    }

    @Override
    public String getName() {
      return name();
    }

    @Override
    public Class getType() {
      return type;
    }

    @Override
    public int getVersionAdded() {
      return versionAdded;
    }
  }

  public String data;

  public ContentValues fillContentValues(ContentValues cv) {
    // The column key is the enum constant's name, "DATA". A null `data` stores a null value. The
    // same `ContentValues` object passed in is returned.
    cv.put(ReflectionKey.DATA.name(), data);
    return cv;
  }
}
