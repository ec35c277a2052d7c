/*
 * Lets the injector build Cryptography objects. Each get call reads a Context from the provider
 * and constructs a new instance, so the native-library setup and key-chain creation in the
 * constructor run again for every instance.
 */
package com.branetro.helper;

import android.content.Context;

import javax.inject.Provider;

public final class Cryptography_Factory implements Provider<Cryptography> {
  private final Provider<Context> contextProvider;

  public Cryptography_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Cryptography get() {
    return newInstance(contextProvider.get());
  }

  public static Cryptography_Factory create(Provider<Context> contextProvider) {
    return new Cryptography_Factory(contextProvider);
  }

  public static Cryptography newInstance(Context context) {
    return new Cryptography(context);
  }
}
