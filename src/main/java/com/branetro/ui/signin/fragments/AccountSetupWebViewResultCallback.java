/*
 * Kotlin one-argument function holding a URL fixed at construction; invoke casts its argument to
 * Result, hands the URL and result to the fragment's onSsoResult, and returns null.
 */
package com.branetro.ui.signin.fragments;

import com.branetro.network.Result;

import kotlin.jvm.functions.Function1;

public final class AccountSetupWebViewResultCallback
    implements Function1
{

    public final AccountSetupWebViewFragment fragment;
    public final String url;

    public AccountSetupWebViewResultCallback(AccountSetupWebViewFragment fragment, String url)
    {
        this.fragment = fragment;
        this.url = url;
    }

    public final Object invoke(Object result)
    {
        fragment.onSsoResult(url, (Result)result);
        return null;
    }
}
