package app.sdk.data.common.api;

/**
 * The data-collection core; its presence gates device queries.
 */
public class SdkCore {
    /**
     * Created eagerly with the class, so getInstance never returns null.
     */
    private static final SdkCore INSTANCE = new SdkCore();

    public static SdkCore getInstance() {
        return INSTANCE;
    }
}
