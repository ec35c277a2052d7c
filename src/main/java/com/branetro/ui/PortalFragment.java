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

import au.com.branetro.R;

import com.branetro.helper.WebViewClient;
import com.branetro.network.CompletionError;
import com.branetro.network.Result;
import com.branetro.network.model.GenerateSsoResponse;
import com.branetro.view.ChildFragment;

/**
 * A web portal page pushed on a NavigationLayout (NavigationLayout.pushPortalFragment). With
 * useCurrentSession the page is opened through a single sign-on link made for the parent's
 * current session, so the portal opens signed in; otherwise the url is loaded as it is. The page
 * sets the layout's title and back button itself.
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

    public static Bundle makeExtras(String url, boolean useCurrentSession, String screenName, String title, boolean showBack) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_URL, url);
        extras.putBoolean(EXTRA_USE_CURRENT_SESSION, useCurrentSession);
        extras.putString(EXTRA_SCREEN_NAME, screenName);
        extras.putString(EXTRA_TITLE, title);
        extras.putBoolean(EXTRA_SHOW_BACK, showBack);
        return extras;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(requireContext());
        return webView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (navigationLayout != null) {
            navigationLayout.title.setText(getTitle(requireContext()));
            navigationLayout.back.setVisibility(requireArguments().getBoolean(EXTRA_SHOW_BACK) ? View.VISIBLE : View.GONE);
        }

        String url = requireArguments().getString(EXTRA_URL);
        if (requireArguments().getBoolean(EXTRA_USE_CURRENT_SESSION)) {
            signOnAndLoadWebView(url);
        } else {
            loadWebView(url);
        }
    }

    @Override
    public String getTitle(@NonNull Context context) {
        String title = requireArguments().getString(EXTRA_TITLE);
        return title != null ? title : "";
    }

    @Override
    public String getScreenName() {
        return requireArguments().getString(EXTRA_SCREEN_NAME);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webView.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    /**
     * Back steps through the page history first.
     */
    @Override
    public boolean onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onBackPressed();
    }

    public void signOnAndLoadWebView() {
        // Posted to the WebView so that getUrl() is read on the UI thread. Bridge calls such as
        // onInvalidSession arrive on another thread.
        webView.post(() -> signOnAndLoadWebView(webView.getUrl()));
    }

    public void signOnAndLoadWebView(String redirectUrl) {
        showProgress(R.string.loading, R.string.please_wait);
        getParentRepository().generateSso(redirectUrl, new _$$Lambda$PortalFragment$u5lzlueGMqjIGz_pKCT5p5iwEww(this, redirectUrl));
    }

    void _lambda$signOnAndLoadWebView$4$PortalFragment(String redirectUrl, Result result) {
        result.ifSuccess(new _$$Lambda$PortalFragment$ho0pjfRaHyxvBHnu1lwzZ08Hv88(this, redirectUrl));
        result.ifError(new _$$Lambda$PortalFragment$drqfbc0EwH5yXVEZq8bJVuD_Ziw(this));
    }

    void _lambda$null$2$PortalFragment(String redirectUrl, GenerateSsoResponse response) {
        getLog().i(TAG, "Signed on for %s", redirectUrl);
        loadWebView(response.uri);
    }

    void _lambda$null$3$PortalFragment(CompletionError error) {
        dismissProgressDialog();
        error.showAsAlertDialog(getActivity());
    }

    private void loadWebView(String url) {
        getLog().i(TAG, "Loading url %s", url);
        WebViewClient.WebViewManager.loadWebView(getDeviceInfo(),
                webView,
                webViewClient,
                url,
                false,
                true,
                new JsInterface());
    }

    @Override public void showProgress(int titleRes, int messageRes) { showProgressDialog(titleRes, messageRes); }

    @Override public void dismissProgress() {
        dismissProgressDialog();
    }

    /**
     * External links open in another app through ACTION_VIEW.
     */
    @Override public void launchExternalUri(Uri uri) {
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private class JsInterface extends WebViewClient.WebViewManager.JsInterface {

        @JavascriptInterface
        public void onInvalidSession() {
            signOnAndLoadWebView();
        }
    }
}
