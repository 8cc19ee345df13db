/*
 * Builds and posts a report of how many rows each result table holds. send counts the rows of
 * every table in DatabaseManager.TABLES and adds the report kind, collection id, package name and
 * app version. It posts the JSON through UploadScheduler.post and returns true only for a
 * successful HTTP response.
 */
package app.upload;

import android.content.Context;
import android.database.DatabaseUtils;

import meteor.test.and.grade.internet.connection.speed.utils.Utils;

import org.json.JSONObject;

import app.sdk.measurement.DatabaseManager;
import core.util.AppContext;
import sdk.collector.core.config.AppConfig;
import sdk.collector.core.endpoint.UrlProvider;
import sdk.collector.core.measurement.state.CollectionState;

/** Posts a report of the stored row counts to the report endpoint. */
public class ReportSender {
    private final UrlProvider urls;
    private final AppConfig config;

    public ReportSender(UrlProvider urls, AppConfig config) {
        this.urls = urls;
        this.config = config;
    }

    public boolean send(Report.Kind kind) {
        try {
            Context ctx = AppContext.context;
            DatabaseManager.getInstance();
            JSONObject rows = new JSONObject();
            for (String table : DatabaseManager.TABLES.keySet()) {
                // Only counts are read and the rows stay in the database. A table holding 3 rows
                // adds an entry of 3 under its name.
                rows.put(table, DatabaseUtils.queryNumEntries(DatabaseManager.database, table));
            }
            JSONObject body = new JSONObject()
                    .put("kind", kind.name())
                    .put("collection_id", CollectionState.getInstance().getId())
                    .put("package", ctx.getPackageName())
                    .put("version", Utils.getVersionNameFromManifest(ctx))
                    .put("rows", rows);
            return UploadScheduler.post(urls.reportUrl(), body);
        } catch (Exception e) {
            // A failure in a query, in JSON or on the network all end up as false, with no retry
            // here.
            return false;
        }
    }
}
