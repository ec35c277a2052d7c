/*
 * Connects AccountSetupWebViewFragment's annotated view fields to views in an inflated layout and
 * wires the skip button to onSkipClick; unbind later releases all of it. The constructor looks up
 * each view by id, and the required lookups throw if a view is missing or has the wrong type.
 */
package com.branetro.ui.signin.fragments;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import au.com.branetro.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AccountSetupWebViewFragment_ViewBinding implements Unbinder {

    private AccountSetupWebViewFragment target;

    public AccountSetupWebViewFragment_ViewBinding(final AccountSetupWebViewFragment target, View source) {
        this.target = target;

        target.back = Utils.findRequiredViewAsType(source, R.id.back, "field 'back'", ImageButton.class);
        target.cancel = Utils.findRequiredView(source, R.id.cancel, "field 'cancel'");
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);

        View skipButtonView = Utils.findRequiredView(source, R.id.skip_button, "field 'skipButton' and method 'onSkipClick'");
        target.skipButton = Utils.castView(skipButtonView, R.id.skip_button, "field 'skipButton'", Button.class);
        this.skipButtonView = skipButtonView;
        // DebouncingOnClickListener drops clicks that arrive too close together, so a quick double
        // tap runs onSkipClick once.
        skipButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSkipClick();
            }
        });

        target.webView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'webView'", WebView.class);
    }

    @Override
    public void unbind() {
        AccountSetupWebViewFragment target = this.target;
        // The first call clears target, so a second unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.back = null;
        target.cancel = null;
        target.title = null;
        target.skipButton = null;
        target.webView = null;

        // Removing the listener means the button no longer keeps a reference to the fragment.
        skipButtonView.setOnClickListener(null);
        skipButtonView = null;
    }

    private View skipButtonView;
}
