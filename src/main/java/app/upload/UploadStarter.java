/*
 * Sets the started flag, then calls DatabaseManager.getInstance().
 */
package app.upload;

import app.sdk.measurement.DatabaseManager;

public class UploadStarter {

    public static void start() {
        Status.started = true;
        DatabaseManager.getInstance();
    }

    public static class Status {
        public static boolean started;
    }
}
