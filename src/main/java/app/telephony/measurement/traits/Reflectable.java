package app.telephony.measurement.traits;

import app.reflection.api.ReflectionMarker;

/**
 * Marks measurements that the reflection module may report on.
 */
public interface Reflectable extends ReflectionMarker {}
