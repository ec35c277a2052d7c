/*
 * Builds a new CryptoStorage from the Android Context that the held provider returns on each get()
 * call; create wraps a provider, and newInstance builds straight from a Context.
 */
package com.branetro.repository.persistence;

import android.content.Context;

import javax.inject.Provider;

public final class CryptoStorage_Factory implements Provider<CryptoStorage> {
  private final Provider<Context> contextProvider;

  public CryptoStorage_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CryptoStorage get() {
    // No instance is kept, so each call yields a separate CryptoStorage.
    return newInstance(contextProvider.get());
  }

  public static CryptoStorage_Factory create(Provider<Context> contextProvider) {
    return new CryptoStorage_Factory(contextProvider);
  }

  public static CryptoStorage newInstance(Context context) {
    return new CryptoStorage(context);
  }
}
