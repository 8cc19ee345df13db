package app.telephony.api;

/**
 * Guards code paths that depend on the API level.
 */
public class SdkVersion {
    /**
     * Created eagerly when the class loads, and getInstance always returns this one object.
     */
    private static final SdkVersion INSTANCE = new SdkVersion();

    public static SdkVersion getInstance() {
        return INSTANCE;
    }
}
