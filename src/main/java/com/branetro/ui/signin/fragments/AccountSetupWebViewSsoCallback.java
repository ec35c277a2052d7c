package com.branetro.ui.signin.fragments;

import com.branetro.network.model.GenerateSsoResponse;

import kotlin.jvm.functions.Function1;

/**
 * Function1 callback that forwards the captured url and a GenerateSsoResponse to the fragment.
 */
public final class AccountSetupWebViewSsoCallback
    implements Function1
{

    public final AccountSetupWebViewFragment fragment;
    public final String url;

    public AccountSetupWebViewSsoCallback(AccountSetupWebViewFragment accountsetupwebviewfragment, String s)
    {
        fragment = accountsetupwebviewfragment;
        url = s;
    }

    public final Object invoke(Object obj)
    {
        // Casts the argument to GenerateSsoResponse, which throws for other types, and passes the
        // stored url with it.
        fragment._lambda$null$2$AccountSetupWebViewFragment(url, (GenerateSsoResponse)obj);
        return null;
    }
}
