package app.reflection.api;

/**
 * Marker interface for the reflection module.
 */
public interface ReflectionMarker {}
