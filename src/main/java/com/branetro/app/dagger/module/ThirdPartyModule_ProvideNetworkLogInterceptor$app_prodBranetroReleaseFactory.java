/*
 * Hands out LogInterceptor objects: get() takes a Logger from loggerProvider on every call and
 * passes it to the module's provideNetworkLogInterceptor$app_prodBranetroRelease. The Logger is
 * looked up only inside get(), so building the factory through create() needs nothing but the
 * provider. A null interceptor from the module raises a NullPointerException.
 */
package com.branetro.app.dagger.module;

import com.branetro.helper.logger.Logger;
import com.branetro.network.interceptors.LogInterceptor;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ThirdPartyModule_ProvideNetworkLogInterceptor$app_prodBranetroReleaseFactory implements Provider<LogInterceptor> {
  private final ThirdPartyModule module;

  private final Provider<Logger> loggerProvider;

  public ThirdPartyModule_ProvideNetworkLogInterceptor$app_prodBranetroReleaseFactory(ThirdPartyModule module, Provider<Logger> loggerProvider) {
    this.module = module;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public LogInterceptor get() {
    return provideNetworkLogInterceptor$app_prodBranetroRelease(module, loggerProvider.get());
  }

  public static ThirdPartyModule_ProvideNetworkLogInterceptor$app_prodBranetroReleaseFactory create(ThirdPartyModule module, Provider<Logger> loggerProvider) {
    return new ThirdPartyModule_ProvideNetworkLogInterceptor$app_prodBranetroReleaseFactory(module, loggerProvider);
  }

  public static LogInterceptor provideNetworkLogInterceptor$app_prodBranetroRelease(ThirdPartyModule instance, Logger logger) {
    // The static form takes a ready Logger, for callers that have already resolved one.
    return Preconditions.checkNotNull(instance.provideNetworkLogInterceptor$app_prodBranetroRelease(logger), "Cannot return null from a non-@Nullable @Provides method");
  }
}
