/*
 * Supplies Preferences objects to dependency injection: get reads a Context and a Gson from the
 * stored providers and passes them through newInstance to the constructor, creating a new
 * Preferences on each call. FzBoxApi_Factory, LocationRepository_Factory and
 * DeviceRepository_Factory each take a Preferences provider.
 */
package com.branetro.repository;

import android.content.Context;

import com.google.gson.Gson;

import javax.inject.Provider;

public final class Preferences_Factory implements Provider<Preferences> {
  private final Provider<Context> contextProvider;

  private final Provider<Gson> gsonProvider;

  public Preferences_Factory(Provider<Context> contextProvider, Provider<Gson> gsonProvider) {
    this.contextProvider = contextProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public Preferences get() {
    return newInstance(contextProvider.get(), gsonProvider.get());
  }

  public static Preferences_Factory create(Provider<Context> contextProvider,
      Provider<Gson> gsonProvider) {
    return new Preferences_Factory(contextProvider, gsonProvider);
  }

  public static Preferences newInstance(Context context, Gson gson) {
    return new Preferences(context, gson);
  }
}
