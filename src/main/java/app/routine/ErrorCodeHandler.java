/*
 * Logs each error code as a warning under tag `ErrorCodeHandler`; one shared instance lives in the
 * holder.
 */
package app.routine;

import android.util.Log;

public class ErrorCodeHandler {

    public void handle(int errorCode) {
        Log.w("ErrorCodeHandler", "error code " + errorCode);
    }

    public static final class Holder {
        public static final ErrorCodeHandler INSTANCE = new ErrorCodeHandler();
    }
}
