/*
 * Hands out Picasso built by ThirdPartyModule from the Application and an OkHttpClient. Each get()
 * resolves both providers, application first and then client, and passes them to
 * providePicasso$app_prodBranetroRelease; the static method takes ready instances instead. A null
 * Picasso from the module raises a NullPointerException with the message shown.
 */
package com.branetro.app.dagger.module;

import android.app.Application;
import com.squareup.picasso.Picasso;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.OkHttpClient;

public final class ThirdPartyModule_ProvidePicasso$app_prodBranetroReleaseFactory implements Provider<Picasso> {
  private final ThirdPartyModule module;

  private final Provider<Application> applicationProvider;

  private final Provider<OkHttpClient> clientProvider;

  public ThirdPartyModule_ProvidePicasso$app_prodBranetroReleaseFactory(ThirdPartyModule module, Provider<Application> applicationProvider, Provider<OkHttpClient> clientProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public Picasso get() {
    // Both dependencies are fetched on every call, so if the client provider is unscoped, each new
    // Picasso gets its own OkHttpClient.
    return providePicasso$app_prodBranetroRelease(module, applicationProvider.get(), clientProvider.get());
  }

  public static ThirdPartyModule_ProvidePicasso$app_prodBranetroReleaseFactory create(ThirdPartyModule module, Provider<Application> applicationProvider, Provider<OkHttpClient> clientProvider) {
    return new ThirdPartyModule_ProvidePicasso$app_prodBranetroReleaseFactory(module, applicationProvider, clientProvider);
  }

  public static Picasso providePicasso$app_prodBranetroRelease(ThirdPartyModule instance, Application application, OkHttpClient client) {
    return Preconditions.checkNotNull(instance.providePicasso$app_prodBranetroRelease(application, client), "Cannot return null from a non-@Nullable @Provides method");
  }
}
