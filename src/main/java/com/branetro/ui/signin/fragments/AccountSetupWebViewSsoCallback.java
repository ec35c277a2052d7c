/*
 * Kotlin one-argument function holding a URL fixed at construction; invoke casts its argument to
 * GenerateSsoResponse, passes the URL and response to the fragment's loadSignedOnUrl, and returns
 * null.
 */
package com.branetro.ui.signin.fragments;

import com.branetro.network.model.GenerateSsoResponse;

import kotlin.jvm.functions.Function1;

public final class AccountSetupWebViewSsoCallback
    implements Function1
{

    public final AccountSetupWebViewFragment fragment;
    public final String url;

    public AccountSetupWebViewSsoCallback(AccountSetupWebViewFragment fragment, String url)
    {
        this.fragment = fragment;
        this.url = url;
    }

    public final Object invoke(Object response)
    {
        fragment.loadSignedOnUrl(url, (GenerateSsoResponse)response);
        return null;
    }
}
