// Host stand-in: the phone's browser engine behind android.webkit.WebView, which Robolectric lacks (its
// WebView loads nothing). A page the app loads is fetched on a thread of its own (OkHttp, following
// redirects, with the WebView's cookie store, CookieManager, as its cookies); then, on the main thread,
// the page's scripts run (Rhino, when the settings enable JavaScript), reaching the objects the app hands
// to addJavascriptInterface by their names (their @JavascriptInterface methods only), and the page's
// WebViewClient is told that it started and finished, or the error it met. A later loadUrl replaces a
// load still under way: the replaced one tells the client no more.
// The start command uses it with @Config(shadows = BrowserEngine.class).
package au.com.branetro.host;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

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

    private static final Pattern SCRIPT = Pattern.compile("<script[^>]*>(.*?)</script>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @RealObject
    private WebView view;
    /** The loads asked of this view so far: only the last one's outcome reaches the page's client. */
    private int loads;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        int load = ++loads;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> client().onPageStarted(view, url, null));
        new Thread(() -> {
            Request.Builder request = new Request.Builder().url(url);
            if (headers != null) headers.forEach(request::header);
            try (Response response = HTTP.newCall(request.build()).execute()) {
                String page = response.request().url().toString();
                String html = response.body().string();
                main.post(() -> {
                    System.out.println("[browser] " + page + ": " + response.code() + (load == loads ? "" : ", replaced by a later load"));
                    if (load != loads) return;
                    if (getSettings().getJavaScriptEnabled()) runScripts(page, html);
                    client().onPageFinished(view, page);
                });
            } catch (IOException | IllegalArgumentException e) {
                System.out.println("[browser] " + url + ": " + e);
                int code = e instanceof UnknownHostException ? WebViewClient.ERROR_HOST_LOOKUP : WebViewClient.ERROR_CONNECT;
                main.post(() -> {
                    if (load == loads) client().onReceivedError(view, new Asked(url), new Failed(code, String.valueOf(e.getMessage())));
                });
            }
        }, "browser engine").start();
    }

    /** Runs the page's inline scripts, with window and the app's interface objects by their names. */
    private void runScripts(String page, String html) {
        Context js = Context.enter();
        try {
            js.setOptimizationLevel(-1); // interpreted: no classes made inside Robolectric's sandbox
            Scriptable window = js.initSafeStandardObjects();
            window.put("window", window, window);
            Map<String, Object> bridges = ReflectionHelpers.getField(this, "javascriptInterfaces");
            bridges.forEach((name, object) -> window.put(name, window, bridge(name, object)));
            Matcher script = SCRIPT.matcher(html);
            while (script.find()) js.evaluateString(window, script.group(1), page, 1, null);
        } catch (RhinoException e) {
            System.out.println("[browser] " + page + ": script error: " + e.getMessage());
        } finally {
            Context.exit();
        }
    }

    /** An object the app handed to addJavascriptInterface, as the page's script sees it: its @JavascriptInterface methods. */
    private static Scriptable bridge(String name, Object object) {
        NativeObject bridge = new NativeObject();
        for (Method m : object.getClass().getMethods()) {
            if (!m.isAnnotationPresent(JavascriptInterface.class)) continue;
            m.setAccessible(true); // the app's interface class may be private
            bridge.put(m.getName(), bridge, new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    System.out.println("[browser] the page's script calls " + name + "." + m.getName() + "()");
                    Object[] in = new Object[m.getParameterCount()];
                    for (int i = 0; i < in.length; i++) in[i] = Context.jsToJava(i < args.length ? args[i] : null, m.getParameterTypes()[i]);
                    try {
                        return Context.javaToJS(m.invoke(object, in), scope);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
        }
        return bridge;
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
