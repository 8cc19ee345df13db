/*
 * Exposes PRESSURE as a Float and PRESSURE_ACC as an Integer, both tagged with the same version
 * added, so generic field-driven readers can list and read them.
 */
package app.telephony.sensors;

import app.sdk.data.common.api.field.FieldDescriptor;

/**
 * Maps pressure fields onto the reading and accuracy captured by SensorDataSource.
 */
public class PressureSensorInfo extends SensorDataSource
{
    @Override public FieldDescriptor[] getKeys() {
        return PressureSensorKey.values();
    }

    @Override public Object getValue(FieldDescriptor key) {
        // Keys must be PressureSensorKey or the cast throws ClassCastException, and a null key
        // makes the switch throw NullPointerException.
        switch((PressureSensorKey) key)
        {
            case PRESSURE:
                return value;
            case PRESSURE_ACC:
                return accuracy;
            default:
                return null;
        }
    }

    public enum PressureSensorKey implements FieldDescriptor
    {
        PRESSURE(3000000, Float.class), PRESSURE_ACC(3000000, Integer.class);

        public final Class type;
        public final int version;

        PressureSensorKey(final int version, Class type) {
            this.type = type;
            this.version = version;
        }

        @Override
        public String getName() {
            // The field name is the constant name, for example PRESSURE_ACC.
            return name();
        }

        @Override
        public Class getType() { return type; }

        @Override
        public int getVersionAdded() { return version; }
    }
}
