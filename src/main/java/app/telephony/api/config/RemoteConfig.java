package app.telephony.api.config;

/**
 * Supertype of the remote configuration.
 */
public interface RemoteConfig {}
