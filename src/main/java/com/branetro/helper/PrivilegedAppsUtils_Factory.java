/*
 * Provider that builds a new PrivilegedAppsUtils on each get() from the Context its provider
 * supplies; create wraps a provider and newInstance takes a Context directly.
 */
package com.branetro.helper;

import android.content.Context;

import javax.inject.Provider;

public final class PrivilegedAppsUtils_Factory implements Provider<PrivilegedAppsUtils> {
  private final Provider<Context> contextProvider;

  public PrivilegedAppsUtils_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PrivilegedAppsUtils get() {
    // The Context provider is queried on every call, and a new object is returned each time.
    return newInstance(contextProvider.get());
  }

  public static PrivilegedAppsUtils_Factory create(Provider<Context> contextProvider) {
    return new PrivilegedAppsUtils_Factory(contextProvider);
  }

  public static PrivilegedAppsUtils newInstance(Context context) {
    return new PrivilegedAppsUtils(context);
  }
}
