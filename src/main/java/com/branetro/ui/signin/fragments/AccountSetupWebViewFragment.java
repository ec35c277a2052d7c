/*
 * Runs the account setup wizard as a web page inside a fragment and reports how it ended through
 * the event bus. onCreate resumes a session from the auth-token argument and wraps it in an API
 * proxy; onCreateView sets a TOKEN cookie for the wizard URL and loads that URL with a JavaScript
 * bridge. When the page reports an invalid session, signOnAndLoadWebView asks the proxy for a
 * single sign-on URI for the current page, and onSsoResult routes the reply to loadSignedOnUrl or
 * onSsoError. Completion and skipping both post a SignUpWizardEnded event rather than closing
 * anything here.
 */
package com.branetro.ui.signin.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import au.com.branetro.R;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.branetro.analytics.AnalyticsScreen;
import com.branetro.app.App;
import com.branetro.helper.WebViewClient;
import com.branetro.model.events.SignUpWizardEnded;
import com.branetro.network.AuthToken;
import com.branetro.network.CompletionError;
import com.branetro.network.FzApiProxy;
import com.branetro.network.FzSession;
import com.branetro.network.Result;
import com.branetro.network.model.GenerateSsoResponse;
import com.branetro.ui.BaseFragment;

import org.apache.commons.lang3.StringUtils;

public class AccountSetupWebViewFragment extends BaseFragment implements WebViewClient.WebViewManager {

    private final String TAG = AccountSetupWebViewFragment.class.getSimpleName();

    @BindView(R.id.back) protected ImageButton back;
    @BindView(R.id.cancel) protected View cancel;
    @BindView(R.id.title) protected TextView title;
    @BindView(R.id.skip_button) protected Button skipButton;
    @BindView(R.id.webview) protected WebView webView;

    private Unbinder unbinder;

    /**
     * It is built during field initialization with this fragment as its manager, so progress and
     * external-URI requests from the web client come back to the overrides below.
     */
    private WebViewClient webViewClient = new WebViewClient(this, true);
    private FzApiProxy proxy;
    private String userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each fragment resumes its own new session from the token, and the proxy keeps that
        // session for later SSO calls.
        AuthToken authToken = (AuthToken) getArguments().getSerializable("EXTRA_AUTH_TOKEN");
        FzSession fzSession = App.get().newSession();
        fzSession.resumeSession(authToken, null);
        proxy = new FzApiProxy(fzSession);

        userId = getArguments().getString("EXTRA_USER_ID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up_wizard, container, false);

        unbinder = ButterKnife.bind(this, view);

        title.setText(R.string.complete_registration);
        skipButton.setText(R.string.skip);

        // The header back and cancel controls are hidden; back presses go through onBackPressed,
        // and skipping goes through the skip button.
        back.setVisibility(View.GONE);
        cancel.setVisibility(View.GONE);

        Bundle args = getArguments();
        // With no arguments or a blank URL, the inflated layout is returned with nothing loaded in
        // the WebView.
        if (args == null) {
            getLog().d(TAG, "Arguments passed was null.");
            return view;
        }

        String url = args.getString("SIGN_UP_WIZARD_URL");
        if (StringUtils.isBlank(url)) {
            getLog().d(TAG, "Sign up wizard url is empty.");
            return view;
        }

        String token = args.getString("SIGN_UP_WIZARD_TOKEN");
        // The cookie is set for the wizard URL before loading, so the first request already
        // carries the token; with no token, the page loads without that cookie.
        if (token != null) {
            String cookie = "TOKEN=" + token;
            getLog().d(TAG, "Setting cookie for url %s", url);
            CookieManager.getInstance().setCookie(url, cookie);
        }

        getLog().i(TAG, "Loading url %s", url);
        WebViewClient.WebViewManager.loadWebView(getDeviceInfo(),
                webView,
                webViewClient,
                url,
                false,
                true,
                new JsInterface());

        return view;
    }

    @Override
    public AnalyticsScreen getAnalyticsScreen() {
        return AnalyticsScreen.SIGN_UP;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) webView.destroy();
        unbinder.unbind();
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
    public boolean onBackPressed() {

        // Returns true in both branches, so the host never handles back itself; at the start of
        // the web history it asks for confirmation, and only a yes posts a SKIPPED event.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
            alert.setTitle(R.string.cancel_setup);
            alert.setMessage(R.string.are_you_sure_cancel_setup);
            alert.setNegativeButton(R.string.no, null);
            alert.setPositiveButton(R.string.yes, (dialog, which) -> getEventBus().post(new SignUpWizardEnded(SignUpWizardEnded.Manner.SKIPPED)));
            alert.create().show();
        }

        return true;
    }

    @OnClick(R.id.skip_button)
    protected void onSkipClick() {
        getEventBus().post(new SignUpWizardEnded(SignUpWizardEnded.Manner.SKIPPED));
    }

    /**
     * Bridge methods run on a WebView background thread, and getUrl must be read on the UI thread,
     * so the call is posted to the WebView to sign in again for the page currently shown.
     */
    public void signOnAndLoadWebView() {
        webView.post(() -> signOnAndLoadWebView(webView.getUrl()));
    }

    /**
     * A progress dialog is shown before the request; onSsoError dismisses it when the request
     * fails.
     */
    public void signOnAndLoadWebView(String redirectUrl) {
        showProgress(R.string.loading, R.string.please_wait);
        proxy.generateSso(userId, redirectUrl, new AccountSetupWebViewResultCallback(this, redirectUrl));
    }

    void onSsoResult(String redirectUrl, Result result) {
        result.ifSuccess(new AccountSetupWebViewSsoCallback(this, redirectUrl));
        result.ifError(new AccountSetupWebViewErrorCallback(this));
    }

    /**
     * The page loaded is response.uri from the SSO reply; redirectUrl appears only in the log
     * line.
     */
    void loadSignedOnUrl(String redirectUrl, GenerateSsoResponse response) {
        getLog().i(TAG, "Loading url %s", redirectUrl);
        WebViewClient.WebViewManager.loadWebView(getDeviceInfo(),
                webView,
                webViewClient,
                response.uri,
                false,
                true,
                new JsInterface());
    }

    void onSsoError(CompletionError error) {
        dismissProgressDialog();
        error.showAsAlertDialog(this.getActivity());
    }

    /**
     * These WebViewManager callbacks let the web client drive this fragment's progress dialog and
     * open external links in another app through ACTION_VIEW.
     */
    @Override public void showProgress(int titleRes, int messageRes) { showProgressDialog(titleRes, messageRes); }

    @Override public void dismissProgress() {
        dismissProgressDialog();
    }

    @Override public void launchExternalUri(Uri uri) {
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private class JsInterface extends WebViewClient.WebViewManager.JsInterface {

        @JavascriptInterface
        public void onSignUpWizardCompleted() {
            getEventBus().post(new SignUpWizardEnded(SignUpWizardEnded.Manner.COMPLETED));
        }

        @JavascriptInterface
        public void onSignUpWizardSkipped() {
            getEventBus().post(new SignUpWizardEnded(SignUpWizardEnded.Manner.SKIPPED));
        }

        /**
         * Page script calls this to start a fresh single sign-on and reload of the page currently
         * shown.
         */
        @JavascriptInterface
        public void onInvalidSession() {
            signOnAndLoadWebView();
        }
    }
}
