/*
 * Marker for routine triggers such as Schedule; extending Serializable lets them be written with
 * Java serialization.
 */
package app.schedule;

import java.io.Serializable;

public interface RoutineTrigger extends Serializable {
}
