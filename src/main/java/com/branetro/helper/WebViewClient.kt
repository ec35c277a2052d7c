/*
 * Sets up a WebView, decides where clicked links open, and reports page loading to a host through
 * the WebViewManager callbacks. The companion's loadWebView clears cookies, applies settings, and
 * installs this client and its console-logging chrome client. It can also expose a JavaScript
 * bridge, then loads the URL with an Accept-Language header. Both shouldOverrideUrlLoading
 * overloads feed one Uri check, so links off branetro.com go to launchExternalUri when
 * launchExternalUrlsInBrowser is set. Page start shows progress, and page finish or a load error
 * dismisses it.
 */
package com.branetro.helper

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.annotation.StringRes

import au.com.branetro.R

import com.branetro.helper.logger.Logger

import java.util.Collections

class WebViewClient(
    private val webViewManager: WebViewManager,
    private val launchExternalUrlsInBrowser: Boolean = true
) : android.webkit.WebViewClient() {

    private val log: Logger = Logger.get()
    /**
     * loadWebView attaches this chrome client; it logs every page console message at warning level
     * as source@line: message.
     */
    private val webChromeClient = object : WebChromeClient() {
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            log.w(
                TAG,
                String.format(
                    "%s@%d: %s",
                    consoleMessage.sourceId(),
                    consoleMessage.lineNumber(),
                    consoleMessage.message()
                )
            )
            // Returning false leaves the message to the WebView's default handling as well.
            return false
        }
    }

    /**
     * Both overloads delegate to the private Uri check, so the decision is the same whichever one
     * the WebView calls.
     */
    @TargetApi(Build.VERSION_CODES.N)
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return shouldOverrideUrlLoading(request.url)
    }

    @Suppress("OverridingDeprecatedMember", "deprecation")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return shouldOverrideUrlLoading(Uri.parse(url))
    }

    private fun shouldOverrideUrlLoading(uri: Uri): Boolean {
        val host = uri.host
        val isBraneTroHost = host != null && (host == "branetro.com" || host.endsWith(".branetro.com"))
        // Returning true stops the WebView from loading the link; false lets it load in place.
        return if (!isBraneTroHost && launchExternalUrlsInBrowser) {
            webViewManager.launchExternalUri(uri)
            true
        } else {
            false
        }
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        log.d(TAG, "onPageStarted $url")
        // Paired with dismissProgress in onPageFinished or onReceivedError.
        webViewManager.showProgress(R.string.loading, R.string.please_wait)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        log.d(TAG, "onPageFinished $url")
        webViewManager.dismissProgress()
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        log.e(TAG, "onReceivedError: ${request.url}: ${error.description}")
        webViewManager.dismissProgress()
    }

    interface WebViewManager {
        fun showProgress(@StringRes titleRes: Int, @StringRes messageRes: Int)
        fun dismissProgress()
        fun launchExternalUri(uri: Uri)

        companion object {

            /**
             * Loads the URL and cleans the web view cookies.
             */
            @JvmStatic
            fun loadWebView(
                deviceInfo: DeviceInfo,
                webView: WebView,
                webViewClient: WebViewClient,
                url: String,
                allowMixedContent: Boolean,
                javaScriptEnabled: Boolean,
                ji: JsInterface?
            ) {
                // Clearing runs before the load, so the page starts without cookies from earlier
                // sessions; flush writes the cleared state to storage.
                clearWebViewCookies()

                webView.settings.apply {
                    this.javaScriptEnabled = javaScriptEnabled
                    domStorageEnabled = true
                    // When mixed content is not allowed, the WebView's default mode is kept.
                    if (allowMixedContent) {
                        mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    }
                }

                webView.webViewClient = webViewClient
                webView.webChromeClient = webViewClient.webChromeClient

                if (ji != null) {
                    // Page script reaches the bridge's @JavascriptInterface methods under this
                    // global name.
                    webView.addJavascriptInterface(ji, "FzMobileNative")
                }

                webView.loadUrl(url, createWebViewHttpHeaders(deviceInfo))
            }

            /**
             * Returns the custom web view headers that we use when loading the URL.
             * @return  Map of headers.
             */
            private fun createWebViewHttpHeaders(deviceInfo: DeviceInfo): Map<String, String> {
                // The value is only the language code, e.g. "en" for an English locale.
                return Collections.singletonMap("Accept-Language", deviceInfo.deviceLocale.language)
            }

            /**
             * Deletes all cookies stored in the web view.
             */
            private fun clearWebViewCookies() {
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
            }
        }

        /**
         * Open so callers can subclass it; by default onPageLoadComplete does nothing and getOs
         * reports "Android".
         */
        open class JsInterface {
            @JavascriptInterface
            open fun getOs(): String = "Android"

            @JavascriptInterface
            open fun onPageLoadComplete(pageIndex: Int) {
            }
        }
    }

    companion object {

        private val TAG = WebViewClient::class.java.simpleName
    }

}
