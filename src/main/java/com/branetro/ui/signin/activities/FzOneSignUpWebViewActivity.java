/*
 * Shows the account sign-up web page in a WebView and reports its outcome to the caller. onCreate
 * builds the page URL from the preloaded vendor's product name and the IMEI and username intent
 * extras, registers a JavaScript bridge named FzOne, and loads the page. The page ends the flow
 * through onSignUpCompleted, which finishes with RESULT_OK, or through onSignUpWizardSkipped,
 * which finishes with RESULT_CANCELED.
 */
package com.branetro.ui.signin.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import au.com.branetro.R;

import com.branetro.analytics.AnalyticsScreen;
import com.branetro.helper.VendorDeviceHelper;
import com.branetro.helper.WebViewClient;
import com.branetro.ui.BaseActivity;

import java.net.URLEncoder;

public class FzOneSignUpWebViewActivity extends BaseActivity {

    private static final String TAG = FzOneSignUpWebViewActivity.class.getSimpleName();

    private WebViewClient webViewClient;
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_webview);

        webView = findViewById(R.id.signup_webview);
        // The manager passed here is the field declared at the bottom of the class; field
        // initializers run before onCreate, so it is already set.
        webViewClient = new WebViewClient(webViewManager, true);

        loadSignupUrl();

        eventLogger.recordWebviewSignUpInitiated();
    }

    private void loadSignupUrl() {
        String deviceType = VendorDeviceHelper.getPreloadedVendor().getHiddenProductName();
        String imei = getIntent().getStringExtra("IMEI_EXTRA");
        String username = getIntent().getStringExtra("USERNAME_EXTRA");

        String template = "https://portal.signup-service.example/?fw_build=%s&imei=%s&username=%s#fzOneWelcome";
        // Missing extras become empty strings, so the text "null" never lands in the URL; only the
        // username is URL-encoded, and the device type and IMEI go in unchanged.
        String url = String.format(template,
                deviceType,
                imei != null ? imei : "",
                username != null ? URLEncoder.encode(username) : "");

        getLog().i(TAG, "Showing signup URL: " + url);

        // The bridge is registered before the page loads, so the page's scripts can find the FzOne
        // object from the first load.
        webView.addJavascriptInterface(new JsInterface(), "FzOne");

        WebViewClient.WebViewManager.loadWebView(deviceInfo, webView, webViewClient, url, true, true, null);
    }

    @SuppressWarnings({"RedundantSuppression", "deprecation"})
    @Override
    public void onBackPressed() {
        // Back first steps through pages visited inside the WebView and closes the activity only
        // when no web history is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public AnalyticsScreen getAnalyticsScreen() {
        return AnalyticsScreen.SIGN_UP_WEBVIEW;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) webView.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) webView.onPause();
    }

    private class JsInterface extends WebViewClient.WebViewManager.JsInterface {
        @Override
        @JavascriptInterface
        public String getOs() {
            return "Android";
        }

        @JavascriptInterface
        public void onSignUpCompleted(String code) {
            getLog().i(TAG, "onSignUpCompleted: code=" + code);
            eventLogger.signedUp();

            Intent result = new Intent();
            TextUtils.isEmpty(code);
            setResult(RESULT_OK, result);
            finish();
        }

        @JavascriptInterface
        public void onSignUpWizardSkipped() {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * The progress and external-URI callbacks have empty bodies, so the web client shows no
     * progress dialog and opens no outside links from this screen.
     */
    private final WebViewClient.WebViewManager webViewManager = new WebViewClient.WebViewManager() {
        @Override
        public void showProgress(int titleRes, int messageRes) {
        }

        @Override
        public void dismissProgress() {
        }

        @Override
        public void launchExternalUri(Uri uri) {
        }
    };
}
