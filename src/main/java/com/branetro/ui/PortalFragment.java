package com.branetro.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import au.com.branetro.R;

import com.branetro.helper.WebViewClient;
import com.branetro.network.CompletionError;
import com.branetro.network.Result;
import com.branetro.network.model.GenerateSsoResponse;
import com.branetro.view.ChildFragment;

/**
 * Shows a portal page in a WebView. With useCurrentSession the page is opened through an SSO link
 * of the signed-in parent; otherwise the URL is loaded as it is. The fragment sets the navigation
 * bar's title itself, and shows its back button when showBack is set.
 */
public class PortalFragment extends ChildFragment implements WebViewClient.WebViewManager {

    private static final String TAG = PortalFragment.class.getSimpleName();

    private static final String EXTRA_URL = "EXTRA_URL";
    private static final String EXTRA_USE_CURRENT_SESSION = "EXTRA_USE_CURRENT_SESSION";
    private static final String EXTRA_SCREEN_NAME = "EXTRA_SCREEN_NAME";
    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_SHOW_BACK = "EXTRA_SHOW_BACK";

    private final WebViewClient webViewClient = new WebViewClient(this, true);
    private WebView webView;
    /** The url last asked to sign on for: a view made after the ask loads it, and an earlier ask's answer is dropped. */
    private String askedUrl;

    public static Bundle makeExtras(String url, boolean useCurrentSession, String screenName, String title) {
        return makeExtras(url, useCurrentSession, screenName, title, false);
    }

    public static Bundle makeExtras(String url, boolean useCurrentSession, String screenName, String title, boolean showBack) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_URL, url);
        bundle.putBoolean(EXTRA_USE_CURRENT_SESSION, useCurrentSession);
        bundle.putString(EXTRA_SCREEN_NAME, screenName);
        bundle.putString(EXTRA_TITLE, title);
        bundle.putBoolean(EXTRA_SHOW_BACK, showBack);
        return bundle;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return webView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (navigationLayout != null) {
            navigationLayout.updateTitle();
            if (requireArguments().getBoolean(EXTRA_SHOW_BACK)) {
                navigationLayout.back.setVisibility(View.VISIBLE);
            }
        }

        String url = askedUrl != null ? askedUrl : getStringFromArguments(EXTRA_URL);
        if (url.isEmpty()) return;

        if (askedUrl != null || requireArguments().getBoolean(EXTRA_USE_CURRENT_SESSION)) {
            signOnAndLoadWebView(url);
        } else {
            getLog().i(TAG, "Loading url %s", url);
            WebViewClient.WebViewManager.loadWebView(getDeviceInfo(), webView, webViewClient, url, true, true, new JsInterface());
        }
    }

    @NonNull
    @Override
    public String getTitle(@NonNull Context context) {
        return getStringFromArguments(EXTRA_TITLE);
    }

    @Nullable
    @Override
    public String getScreenName() {
        return getStringFromArguments(EXTRA_SCREEN_NAME);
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) webView.destroy();
        webView = null;
    }

    /**
     * Asks for an SSO link that leads to url, then loads the link in the WebView; before the view
     * exists, the view does so when it is made.
     */
    public void signOnAndLoadWebView(String url) {
        askedUrl = url;
        if (webView == null) return;
        showProgress(R.string.loading, R.string.please_wait);
        getParentRepository().generateSso(url, new PortalResultCallback(this, url));
    }

    public void onSsoResult(String url, Result result) {
        if (!isAdded()) return;
        result.ifSuccess(new PortalSsoCallback(this, url));
        result.ifError(new PortalErrorCallback(this));
    }

    public void loadSignedOnUrl(String url, GenerateSsoResponse response) {
        if (webView == null || !url.equals(askedUrl)) return;
        getLog().i(TAG, "Loading url %s", url);
        WebViewClient.WebViewManager.loadWebView(getDeviceInfo(), webView, webViewClient, response.uri, true, true, new JsInterface());
    }

    public void onSsoError(CompletionError error) {
        dismissProgressDialog();
        error.showAsAlertDialog(requireContext());
    }

    @Override public void showProgress(int titleRes, int messageRes) { showProgressDialog(titleRes, messageRes); }

    @Override public void dismissProgress() {
        dismissProgressDialog();
    }

    /**
     * External links open in another app through ACTION_VIEW.
     */
    @Override public void launchExternalUri(@NonNull Uri uri) {
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private class JsInterface extends WebViewClient.WebViewManager.JsInterface {

        @JavascriptInterface
        public void onInvalidSession() {
            // Called on the bridge's thread; the URL is read on the UI thread.
            webView.post(() -> signOnAndLoadWebView(webView.getUrl()));
        }
    }
}
