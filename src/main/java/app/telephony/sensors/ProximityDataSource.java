/*
 * Exposes proximity readings as PROXIMITY and PROXIMITY_ACC columns, taken from the inherited
 * value and accuracy fields. Unlike the humidity keys, the accuracy column is declared as Float.
 */
package app.telephony.sensors;

import app.sdk.data.common.api.field.FieldDescriptor;

public class ProximityDataSource extends SensorDataSource {
   public static enum ProximityKey implements FieldDescriptor {
      PROXIMITY(3025000, Float.class),
      PROXIMITY_ACC(3025000, Float.class);

      public final Class type;
      public final int version;

      private ProximityKey(int version, Class type) {
         this.type = type;
         this.version = version;
      }

      @Override
      public String getName() {
         return this.name();
      }

      @Override
      public Class getType() {
         return this.type;
      }

      @Override
      public int getVersionAdded() {
         return this.version;
      }
   }

   @Override
   public FieldDescriptor[] getKeys() {
      return ProximityKey.values();
   }

   /**
    * Ordinal 0 gives value, 1 gives accuracy, and anything else gives null. A descriptor from
    * another enum fails the cast with ClassCastException.
    */
   @Override
   public Object getValue(FieldDescriptor descriptor) {
      int ordinal = ((ProximityKey) descriptor).ordinal();
      if (ordinal != 0) {
         return ordinal != 1 ? null : this.accuracy;
      } else {
         return this.value;
      }
   }
}
