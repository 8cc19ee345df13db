/*
 * The daily report is due once the configured period, 24 h by default, has passed since its last
 * send; a report that was never sent is due at once.
 */
package app.upload;

import sdk.collector.core.config.AppConfig;

public class DailyReportPolicy {

    public static boolean isDue(AppConfig config, RemoteSettings settings) {
        return System.currentTimeMillis() - settings.getLastSend(Report.Kind.DAILY)
                >= config.settings.json.optLong("daily_report_period_ms", 86400000L);
    }
}
