/*
 * Supplies MdmApi objects to dependency injection: get takes a Context and a Gson from the stored
 * providers and passes them to newInstance, which builds a new MdmApi on every call.
 */
package com.branetro.network.mdmapi;

import android.content.Context;

import com.google.gson.Gson;

import javax.inject.Provider;

public final class MdmApi_Factory implements Provider<MdmApi> {
  private final Provider<Context> contextProvider;

  private final Provider<Gson> gsonProvider;

  public MdmApi_Factory(Provider<Context> contextProvider, Provider<Gson> gsonProvider) {
    this.contextProvider = contextProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public MdmApi get() {
    // No result is cached, so two get calls return two distinct MdmApi objects.
    return newInstance(contextProvider.get(), gsonProvider.get());
  }

  public static MdmApi_Factory create(Provider<Context> contextProvider,
      Provider<Gson> gsonProvider) {
    return new MdmApi_Factory(contextProvider, gsonProvider);
  }

  public static MdmApi newInstance(Context context, Gson gson) {
    return new MdmApi(context, gson);
  }
}
