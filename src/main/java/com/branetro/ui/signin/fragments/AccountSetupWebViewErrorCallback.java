/*
 * Adapts a Kotlin one-argument function to the fragment's error handling: invoke casts its
 * argument to CompletionError, passes it to onSsoError and returns null.
 */
package com.branetro.ui.signin.fragments;

import com.branetro.network.CompletionError;

import kotlin.jvm.functions.Function1;

public final class AccountSetupWebViewErrorCallback
    implements Function1
{

    public final AccountSetupWebViewFragment fragment;

    public AccountSetupWebViewErrorCallback(AccountSetupWebViewFragment fragment)
    {
        this.fragment = fragment;
    }

    public final Object invoke(Object error)
    {
        fragment.onSsoError((CompletionError)error);
        return null;
    }
}
