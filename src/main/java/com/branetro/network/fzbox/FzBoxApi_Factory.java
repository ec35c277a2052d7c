/*
 * Supplies FzBoxApi objects to dependency injection. get draws one Preferences, one NetworkUtils
 * and one Logger from the stored providers and hands them to newInstance, which calls the FzBoxApi
 * constructor. Nothing is cached, so each get builds a new FzBoxApi. create and newInstance are
 * static entry points for code that already holds the providers or the ready objects.
 */
package com.branetro.network.fzbox;

import com.branetro.helper.NetworkUtils;
import com.branetro.helper.logger.Logger;
import com.branetro.repository.Preferences;

import javax.inject.Provider;

public final class FzBoxApi_Factory implements Provider<FzBoxApi> {
  private final Provider<Preferences> preferencesProvider;

  private final Provider<NetworkUtils> networkUtilsProvider;

  private final Provider<Logger> loggerProvider;

  public FzBoxApi_Factory(Provider<Preferences> preferencesProvider,
      Provider<NetworkUtils> networkUtilsProvider, Provider<Logger> loggerProvider) {
    this.preferencesProvider = preferencesProvider;
    this.networkUtilsProvider = networkUtilsProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public FzBoxApi get() {
    // Providers are read in constructor argument order on every call, and each provider decides
    // whether it returns a shared object or a new one.
    return newInstance(preferencesProvider.get(), networkUtilsProvider.get(), loggerProvider.get());
  }

  public static FzBoxApi_Factory create(Provider<Preferences> preferencesProvider,
      Provider<NetworkUtils> networkUtilsProvider, Provider<Logger> loggerProvider) {
    return new FzBoxApi_Factory(preferencesProvider, networkUtilsProvider, loggerProvider);
  }

  public static FzBoxApi newInstance(Preferences preferences, NetworkUtils networkUtils,
      Logger logger) {
    return new FzBoxApi(preferences, networkUtils, logger);
  }
}
