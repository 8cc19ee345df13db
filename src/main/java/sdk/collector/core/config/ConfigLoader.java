/*
 * Fetches the remote configuration over HTTP as raw JSON text. The request names the app by
 * package, manifest version and current collection id. ConfigUpdater calls load and then stores a
 * successful body through the source field.
 */
package sdk.collector.core.config;

import android.content.Context;

import meteor.test.and.grade.internet.connection.speed.utils.Utils;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import sdk.collector.core.endpoint.UrlProvider;
import sdk.collector.core.measurement.state.CollectionState;

/** Downloads the remote configuration. */
public class ConfigLoader {
    public final Context context;
    public final UrlProvider urls;
    public final ConfigSource source;
    public final CollectionState state;

    public ConfigLoader(Context context, UrlProvider urls, ConfigSource source, CollectionState state) {
        this.context = context;
        this.urls = urls;
        this.source = source;
        this.state = state;
    }

    /** The configuration JSON, or null on any failure. */
    public String load() {
        try {
            // A malformed configured URL makes HttpUrl.get throw, and the outer catch turns that
            // into null like any other failure.
            HttpUrl url = HttpUrl.get(urls.configUrl()).newBuilder()
                    .addQueryParameter("package", context.getPackageName())
                    .addQueryParameter("version", Utils.getVersionNameFromManifest(context))
                    .addQueryParameter("collection_id", state.getId())
                    .build();
            // A new client is built for each call; try-with-resources closes the response on every
            // path, including the early null for an unsuccessful status.
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                return response.isSuccessful() ? response.body().string() : null;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
