/*
 * Supplies LocationRepository objects to dependency injection: get pulls NetworkUtils,
 * Preferences, Logger and Gson from the stored providers and passes them through newInstance to
 * the LocationRepository constructor, creating a new repository on each call.
 */
package com.branetro.repository;

import com.branetro.helper.NetworkUtils;
import com.branetro.helper.logger.Logger;
import com.google.gson.Gson;

import javax.inject.Provider;

public final class LocationRepository_Factory implements Provider<LocationRepository> {
  private final Provider<NetworkUtils> networkUtilsProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<Logger> loggerProvider;

  private final Provider<Gson> gsonProvider;

  /**
   * The parameter order follows the LocationRepository constructor, with NetworkUtils first,
   * unlike FzBoxApi_Factory, which takes Preferences first. All four types differ, so a reordering
   * fails to compile.
   */
  public LocationRepository_Factory(Provider<NetworkUtils> networkUtilsProvider,
      Provider<Preferences> preferencesProvider, Provider<Logger> loggerProvider,
      Provider<Gson> gsonProvider) {
    this.networkUtilsProvider = networkUtilsProvider;
    this.preferencesProvider = preferencesProvider;
    this.loggerProvider = loggerProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public LocationRepository get() {
    // Nothing is cached, so each call returns a distinct LocationRepository.
    return newInstance(networkUtilsProvider.get(), preferencesProvider.get(), loggerProvider.get(), gsonProvider.get());
  }

  public static LocationRepository_Factory create(Provider<NetworkUtils> networkUtilsProvider,
      Provider<Preferences> preferencesProvider, Provider<Logger> loggerProvider,
      Provider<Gson> gsonProvider) {
    return new LocationRepository_Factory(networkUtilsProvider, preferencesProvider, loggerProvider, gsonProvider);
  }

  public static LocationRepository newInstance(NetworkUtils networkUtils, Preferences preferences,
      Logger logger, Gson gson) {
    return new LocationRepository(networkUtils, preferences, logger, gson);
  }
}
