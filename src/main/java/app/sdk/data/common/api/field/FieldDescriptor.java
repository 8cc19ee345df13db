package app.sdk.data.common.api.field;

/**
 * A table column: name, Java type and the version that added it.
 */
public interface FieldDescriptor {
    String getName();

    Class getType();

    /**
     * DatabaseManager.VERSION must be at least the highest of these values.
     */
    int getVersionAdded();
}
