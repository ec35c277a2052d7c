package com.branetro.ui.signin.fragments;

import com.branetro.network.CompletionError;

import kotlin.jvm.functions.Function1;

/**
 * Function1 callback that passes a CompletionError to the fragment.
 */
public final class AccountSetupWebViewErrorCallback
    implements Function1
{

    public final AccountSetupWebViewFragment fragment;

    public AccountSetupWebViewErrorCallback(AccountSetupWebViewFragment accountsetupwebviewfragment)
    {
        fragment = accountsetupwebviewfragment;
    }

    public final Object invoke(Object obj)
    {
        // Casts the argument to CompletionError; any other type throws ClassCastException. Always
        // returns null.
        fragment._lambda$null$3$AccountSetupWebViewFragment((CompletionError)obj);
        return null;
    }
}
