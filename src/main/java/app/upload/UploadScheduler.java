/*
 * Decides when an upload is due and ships stored result rows to the upload endpoint.
 * uploadStoredResults reads whole tables into one JSON body and sends it through post. It deletes
 * the sent rows only after a successful answer, so a failed post leaves everything for the next
 * try. isSendDue weighs the time since the last send against two delays and against whether the
 * network is metered.
 */
package app.upload;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.sdk.measurement.DatabaseManager;
import app.telephony.api.config.RemoteConfig;
import app.telephony.util.PrefsProvider;
import core.util.AppContext;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import sdk.collector.core.endpoint.UrlProvider;
import sdk.collector.core.measurement.state.CollectionState;

/** Decides when stored results are due and posts them to the upload endpoint. */
public class UploadScheduler {
    public static long lastCheckTime;
    public static long lastSendTime;
    public RemoteConfig config;

    private static final OkHttpClient HTTP = new OkHttpClient();

    /**
     * Past maxDelayMs a send is due on any network, and between the two delays only on an
     * unmetered one. With 1 h and 24 h, a send 2 h ago is due only if unmetered, and one 30 min
     * ago is never due.
     */
    public boolean isSendDue(long lastSendTime, long minDelayMs, long maxDelayMs) {
        long elapsed = System.currentTimeMillis() - lastSendTime;
        if (elapsed >= maxDelayMs) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) AppContext.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return elapsed >= minDelayMs && !cm.isActiveNetworkMetered();
    }

    /** Posts the rows of the tables (all result tables when empty); deletes them on success. */
    public boolean uploadStoredResults(List<String> tables) {
        try {
            DatabaseManager.getInstance();
            SQLiteDatabase db = DatabaseManager.database;
            JSONObject data = new JSONObject();
            Map<String, Long> lastIds = new HashMap<>();
            for (String table : tables.isEmpty() ? DatabaseManager.TABLES.keySet() : tables) {
                JSONArray rows = new JSONArray();
                long lastId = -1;
                Cursor c = db.query(table, null, null, null, null, null, "_id");
                while (c.moveToNext()) {
                    JSONObject row = new JSONObject();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        // Integers and floats keep their numeric type and any other type is read
                        // with getString. A NULL leaves the key out of the row, since
                        // JSONObject.put drops null values.
                        row.put(c.getColumnName(i), c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? c.getLong(i)
                                : c.getType(i) == Cursor.FIELD_TYPE_FLOAT ? c.getDouble(i) : c.getString(i));
                    }
                    lastId = c.getLong(c.getColumnIndex("_id"));
                    rows.put(row);
                }
                c.close();
                data.put(table, rows);
                lastIds.put(table, lastId);
            }
            JSONObject body = new JSONObject()
                    .put("collection_id", CollectionState.getInstance().getId())
                    .put("package", AppContext.context.getPackageName())
                    .put("tables", data);
            if (!post(UrlProvider.create(PrefsProvider.Holder.INSTANCE).uploadUrl(), body)) {
                return false;
            }
            for (Map.Entry<String, Long> e : lastIds.entrySet()) {
                // Rows were read in _id order, so the bound is the highest id sent. Deleting up to
                // it keeps rows added after the read for the next upload. An empty table keeps the
                // bound -1.
                db.delete(e.getKey(), "_id <= ?", new String[]{String.valueOf(e.getValue())});
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Blocks until the response arrives, so it must run off the main thread. It returns true only
     * for a 2xx status, and an IOException reaches the caller.
     */
    public static boolean post(String url, JSONObject body) throws java.io.IOException {
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
        try (Response response = HTTP.newCall(request).execute()) {
            return response.isSuccessful();
        }
    }

    public static final class Holder {
        public static final UploadScheduler INSTANCE = new UploadScheduler();
    }
}
