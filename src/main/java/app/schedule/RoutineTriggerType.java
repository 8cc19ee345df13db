/*
 * A sub-marker of RoutineTrigger with no members of its own.
 */
package app.schedule;

public interface RoutineTriggerType extends RoutineTrigger {
}
