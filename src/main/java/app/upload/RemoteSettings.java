/*
 * Reads and writes check and send timestamps per kind in the collector preferences, under keys
 * made of "last_check_" or "last_send_" plus the kind's string form. A time that was never set
 * reads as 0.
 */
package app.upload;

import android.content.SharedPreferences;

import app.telephony.util.PrefsProvider;

/** Last check and send times of the uploads and reports, kept in the collector preferences. */
public class RemoteSettings {
    private static final RemoteSettings INSTANCE = new RemoteSettings();

    public static RemoteSettings getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return PrefsProvider.Holder.INSTANCE.getPreferences();
    }

    public long getLastCheck(Report.Kind kind) {
        return prefs().getLong("last_check_" + kind, 0L);
    }

    public long getLastSend(Report.Kind kind) {
        return prefs().getLong("last_send_" + kind, 0L);
    }

    public void setLastCheck(Report.Kind kind, long time) {
        // apply updates memory at once and writes to disk in the background.
        prefs().edit().putLong("last_check_" + kind, time).apply();
    }

    public void setLastSend(Report.Kind kind, long time) {
        prefs().edit().putLong("last_send_" + kind, time).apply();
    }

    /**
     * Removing the send time makes it read as 0 again, which DailyReportPolicy treats as due.
     */
    public void clearLastSend(Report.Kind kind) {
        prefs().edit().remove("last_send_" + kind).apply();
    }

    public static class Request {
        public Report.Kind kind;

        public Request() {
        }
    }
}
