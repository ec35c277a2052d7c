/*
 * Builds and sends HTTP requests with OkHttp. An Http value holds a base URL, route, method, body,
 * content type, auth and timeout, and route, method and body each return a changed copy, so one
 * base instance can serve many requests. send(Callback) runs the blocking private send() on the
 * AsyncTask thread pool and hands the Response to the callback in onPostExecute. A malformed URL
 * or an IOException comes back as a Response holding the exception with code 0, not as a thrown
 * error. onUpgrade separately deletes named database files when upgrading from versions 0 through
 * 132.
 */
package com.branetro.helper;

import android.os.AsyncTask;

import com.branetro.app.App;
import com.branetro.app.VpnBypassService;
import com.branetro.helper.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.http.entity.ContentType;

public class Http {
    private static final String TAG = Http.class.getSimpleName();

    public enum Method {
        GET, POST, PUT, PATCH, DELETE
    }

    public interface Callback {
        void onResponse(Response response);
    }

    public static class Response {
        public final String url;
        public final int code;

        /* Contains things like "Bad Request" or "Not found" */
        public final String message;

        /* Contains whatever the server wrote back to us */
        public final String bodyContent;

        public final Method method;

        public final Exception exception;

        /**
         * Used when no HTTP exchange completed: code is 0, so isSuccessful is false, and message
         * and body are null.
         */
        public Response(final Method method, final String url, final Exception exception) {
            this.method = method;
            this.url = url;
            this.code = 0;
            this.message = null;
            this.bodyContent = null;
            this.exception = exception;
        }

        /**
         * Used for any status the server returned, including error codes; exception is null.
         */
        public Response(final Method method, final String url, final int code, final String message, final String bodyContent) {
            this.method = method;
            this.url = url;
            this.code = code;
            this.message = message;
            this.bodyContent = bodyContent;
            this.exception = null;
        }

        public boolean isSuccessful() {
            // Only 2xx codes count, e.g. 204 succeeds while 304 and 404 do not, and the exception
            // form with code 0 never does.
            return code >= 200 && code < 300;
        }

        public String toString() {
            return String.format(Locale.ENGLISH, "(%s %s) code: %d, message: %s, body: %s",
                    method.name(), url, code, message, bodyContent);
        }
    }

    private String route = null;
    private Method method = Method.GET;
    /**
     * In milliseconds; send applies it separately to the connect, read and write timeouts.
     */
    private long timeout = 30 * 1000; // 30 seconds
    private String requestBody = null;
    private final String urlBase;
    /**
     * When non-null, sent as-is as the Authorization header.
     */
    private String auth = null;

    private String contentType = ContentType.APPLICATION_JSON.toString();

    /**
     * Copy constructor behind the builder methods: every field is copied, so a derived Http keeps
     * the source's settings and the source itself is left unchanged.
     */
    private Http(final Http other) {
        this.urlBase = other.urlBase;
        this.route = other.route;
        this.method = other.method;
        this.timeout = other.timeout;
        this.requestBody = other.requestBody;
        this.contentType = other.contentType;
        this.auth = other.auth;
    }

    public Http(final String urlBase) {
        this.urlBase = urlBase;
    }

    public Http route(final String route) {
        Http result = new Http(this);
        result.route = route;
        return result;
    }

    public Http method(final Method method) {
        Http result = new Http(this);
        // A null method leaves the copied method as it was instead of clearing it; body(null)
        // behaves the same way.
        if (method != null) result.method = method;
        return result;
    }

    public Http body(final String body) {
        Http result = new Http(this);
        if (body != null) result.requestBody = body;
        return result;
    }

    public Http body(final Map<String, Object> json) {
        // The map is turned into JSON text with the app's shared Gson and then stored like a
        // string body.
        return body(App.get().getGson().toJson(json));
    }

    public String getUrl() {
        // A null base gives "" whatever the route, and a null route gives the base alone; no
        // separator is inserted, so base "a/" and route "b" give "a/b".
        return urlBase == null ? "" : urlBase + (route == null ? "" : route);
    }

    private Response send() {
        final String url = getUrl();

        Request.Builder httpRequestBuilder;

        try {
            // OkHttp throws IllegalArgumentException for a URL it cannot parse, including "" from
            // a null base; this becomes an exception Response and nothing is sent.
            httpRequestBuilder = new Request.Builder().url(url);
        } catch(IllegalArgumentException e) {
            Logger.get().i(TAG, String.format("HTTP request failed because of malformed URL (%s %s)", method.name(), url), e);
            return new Response(method, url, e);
        }

        httpRequestBuilder.addHeader("Accept-Language", Locale.getDefault().getLanguage());
        // A new random UUID per call gives each request its own fz-tx-id value.
        httpRequestBuilder.addHeader("fz-tx-id", UUID.randomUUID().toString());
        // Falls back to JSON if contentType was null; this writes the field itself.
        if (contentType == null) contentType = ContentType.APPLICATION_JSON.toString();
        httpRequestBuilder.addHeader("Content-Type", contentType);

        if (auth != null) {
            httpRequestBuilder.addHeader("Authorization", auth);
        }

        // A pool that keeps no idle connections, so connections are not kept for reuse once the
        // call ends.
        ConnectionPool connectionPool = new ConnectionPool(0, 5, TimeUnit.SECONDS);
        // A new client is built for each request from the VpnBypassService builder, with this
        // instance's timeout applied.
        OkHttpClient httpClient = VpnBypassService.get().createOkHttpClient()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .connectionPool(connectionPool)
                .build();

        // Every method except GET sends a body built from requestBody, including DELETE; with no
        // body set it is empty.
        switch(method) {
            case GET:
                httpRequestBuilder.get();
                break;
            case POST:
                httpRequestBuilder.post(createRequestBody(contentType));
                break;
            case PUT:
                httpRequestBuilder.put(createRequestBody(contentType));
                break;
            case PATCH:
                httpRequestBuilder.patch(createRequestBody(contentType));
                break;
            case DELETE:
                httpRequestBuilder.delete(createRequestBody(contentType));
                break;
        }

        Request httpRequest = httpRequestBuilder.build();
        try {
            Logger.get().i(TAG, String.format("HTTP request: (%s %s)\n%s----------------\n%s\n================",
                    method.name(), url, httpRequest.headers(), requestBody));
            okhttp3.Response httpResponse = httpClient.newCall(httpRequest).execute();
            // body().string() reads the whole response into memory; an IOException while reading
            // lands in the catch below, the same as a network failure.
            Response result = new Response(method, url, httpResponse.code(), httpResponse.message(), httpResponse.body().string());
            httpResponse.close();
            Logger.get().i(TAG, String.format("HTTP response: %s", result));
            return result;
        } catch(IOException e) {
            final String message = String.format("HTTP request failed (%s %s).", method.name(), url);
            Logger.get().e(e, TAG, message);
            return new Response(method, url, e);
        }
    }

    public void send(final Callback callback) {
        new AsyncTask<Void, Void, Response>() {
            @Override
            protected Response doInBackground(final Void... voids) {
                // Runs the blocking send off the main thread.
                return send();
            }

            @Override
            protected void onPostExecute(final Response response) {
                super.onPostExecute(response);
                // A null callback is allowed: the request still runs and its result is dropped.
                if (callback != null) callback.onResponse(response);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private RequestBody createRequestBody(final String contentTypeStr) {
        MediaType contentType = MediaType.parse(contentTypeStr);
        // String.getBytes without a charset uses the platform default encoding; a null body
        // becomes zero bytes.
        final byte[] body = requestBody != null ? requestBody.getBytes() : new byte[0];
        return RequestBody.create(contentType, body);
    }

    public static void onUpgrade(final int from, final int to) {
        // Acts only when from is between 0 and 132; to is not read.
        if (from >= 0 && from <= 132) {
            // The database path is used only to find its directory; the loop then deletes the two
            // named database files and their -journal files found there.
            File dbFilePath = App.get().getDatabasePath("branetro.db");
            if (dbFilePath == null) return;
            File dir = dbFilePath.getParentFile();
            if (dir == null) return;
            File[] files = dir.listFiles();
            if (files == null) return;
            for(File f : files) {
                String name = f.getName();
                if (name.equals("branetro.db") || name.equals("branetro.db-journal")) {
                    // The result of delete is ignored, and the warning is logged whether or not
                    // the file was removed.
                    f.delete();
                    Logger.get().w(TAG, "Deleting file " + f.getAbsolutePath());
                }

                if (name.equals("c55a4c91878fd46e.db") || name.equals("c55a4c91878fd46e.db-journal")) {
                    f.delete();
                    Logger.get().w(TAG, "Deleting file " + f.getAbsolutePath());
                }
            }
        }
    }
}
