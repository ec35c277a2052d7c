/*
 * Provider that builds a new StringSupplier on each get() from the Context its provider supplies;
 * create wraps a provider and newInstance takes a Context directly.
 */
package com.branetro.helper;

import android.content.Context;

import javax.inject.Provider;

public final class StringSupplier_Factory implements Provider<StringSupplier> {
  private final Provider<Context> contextProvider;

  public StringSupplier_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public StringSupplier get() {
    // The Context provider is queried on every call, and a new object is returned each time.
    return newInstance(contextProvider.get());
  }

  public static StringSupplier_Factory create(Provider<Context> contextProvider) {
    return new StringSupplier_Factory(contextProvider);
  }

  public static StringSupplier newInstance(Context context) {
    return new StringSupplier(context);
  }
}
