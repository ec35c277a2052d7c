/*
 * Hands out the OkHttpClient that ThirdPartyModule builds around a LogInterceptor: get() resolves
 * the interceptor from its provider each time and passes it to
 * provideNoAuthHttpClient$app_prodBranetroRelease. Nothing is cached here, so whether callers
 * share one client depends on how this provider is scoped where it is bound.
 */
package com.branetro.app.dagger.module;

import com.branetro.network.interceptors.LogInterceptor;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.OkHttpClient;

public final class ThirdPartyModule_ProvideNoAuthHttpClient$app_prodBranetroReleaseFactory implements Provider<OkHttpClient> {
  private final ThirdPartyModule module;

  private final Provider<LogInterceptor> logInterceptorProvider;

  public ThirdPartyModule_ProvideNoAuthHttpClient$app_prodBranetroReleaseFactory(ThirdPartyModule module, Provider<LogInterceptor> logInterceptorProvider) {
    this.module = module;
    this.logInterceptorProvider = logInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideNoAuthHttpClient$app_prodBranetroRelease(module, logInterceptorProvider.get());
  }

  public static ThirdPartyModule_ProvideNoAuthHttpClient$app_prodBranetroReleaseFactory create(ThirdPartyModule module, Provider<LogInterceptor> logInterceptorProvider) {
    return new ThirdPartyModule_ProvideNoAuthHttpClient$app_prodBranetroReleaseFactory(module, logInterceptorProvider);
  }

  public static OkHttpClient provideNoAuthHttpClient$app_prodBranetroRelease(ThirdPartyModule instance, LogInterceptor logInterceptor) {
    // A null client from the module fails here with a NullPointerException instead of reaching
    // whoever asked for it.
    return Preconditions.checkNotNull(instance.provideNoAuthHttpClient$app_prodBranetroRelease(logInterceptor), "Cannot return null from a non-@Nullable @Provides method");
  }
}
