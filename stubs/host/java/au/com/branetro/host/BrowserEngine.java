// Host stand-in: the phone's browser engine behind android.webkit.WebView, which Robolectric lacks (its
// WebView loads nothing). A page the app loads is fetched on a thread of its own (OkHttp, following
// redirects, with the WebView's cookie store, CookieManager, as its cookies); then, on the main thread,
// the page's WebViewClient is told that it started and finished, or the error it met. Scripts don't run.
// The start command uses it with @Config(shadows = BrowserEngine.class).
package au.com.branetro.host;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@Implements(WebView.class)
public class BrowserEngine extends ShadowWebView {
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().cookieJar(new CookieJar() {
        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            for (Cookie c : cookies) CookieManager.getInstance().setCookie(url.toString(), c.toString());
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> cookies = new ArrayList<>();
            String header = CookieManager.getInstance().getCookie(url.toString());
            if (header != null) {
                for (String c : header.split(";\\s*")) {
                    Cookie cookie = Cookie.parse(url, c);
                    if (cookie != null) cookies.add(cookie);
                }
            }
            return cookies;
        }
    }).build();

    @RealObject
    private WebView view;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> client().onPageStarted(view, url, null));
        new Thread(() -> {
            Request.Builder request = new Request.Builder().url(url);
            if (headers != null) headers.forEach(request::header);
            try (Response response = HTTP.newCall(request.build()).execute()) {
                String page = response.request().url().toString();
                System.out.println("[browser] " + page + ": " + response.code());
                main.post(() -> client().onPageFinished(view, page));
            } catch (IOException | IllegalArgumentException e) {
                System.out.println("[browser] " + url + ": " + e);
                int code = e instanceof UnknownHostException ? WebViewClient.ERROR_HOST_LOOKUP : WebViewClient.ERROR_CONNECT;
                main.post(() -> client().onReceivedError(view, new Asked(url), new Failed(code, String.valueOf(e.getMessage()))));
            }
        }, "browser engine").start();
    }

    private WebViewClient client() {
        return getWebViewClient() != null ? getWebViewClient() : new WebViewClient();
    }

    /** The page's request, as the engine hands it to the client. */
    private static final class Asked implements WebResourceRequest {
        private final String url;

        Asked(String url) {
            this.url = url;
        }

        @Override public Uri getUrl() { return Uri.parse(url); }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
    }

    /** The error the engine met. */
    private static final class Failed extends WebResourceError {
        private final int code;
        private final String description;

        Failed(int code, String description) {
            this.code = code;
            this.description = description;
        }

        @Override public int getErrorCode() { return code; }
        @Override public CharSequence getDescription() { return description; }
    }
}
