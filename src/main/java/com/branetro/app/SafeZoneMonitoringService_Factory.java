/*
 * Builds SafeZoneMonitoringService instances from five stored Providers. get() resolves each one
 * at call time, in the order network utilities, preferences, FzBoxApi, event bus and logger, then
 * passes them to newInstance, which calls the service's constructor. Each get() creates a fresh
 * service, and nothing is cached here.
 */
package com.branetro.app;

import com.branetro.helper.NetworkUtils;
import com.branetro.helper.logger.Logger;
import com.branetro.network.fzbox.FzBoxApi;
import com.branetro.repository.Preferences;
import javax.inject.Provider;
import org.greenrobot.eventbus.EventBus;

public final class SafeZoneMonitoringService_Factory implements Provider<SafeZoneMonitoringService> {
  private final Provider<NetworkUtils> networkUtilsProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<FzBoxApi> fzBoxApiProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<Logger> loggerProvider;

  public SafeZoneMonitoringService_Factory(Provider<NetworkUtils> networkUtilsProvider,
      Provider<Preferences> preferencesProvider,
      Provider<FzBoxApi> fzBoxApiProvider,
      Provider<EventBus> eventBusProvider,
      Provider<Logger> loggerProvider) {
    this.networkUtilsProvider = networkUtilsProvider;
    this.preferencesProvider = preferencesProvider;
    this.fzBoxApiProvider = fzBoxApiProvider;
    this.eventBusProvider = eventBusProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public SafeZoneMonitoringService get() {
    return newInstance(networkUtilsProvider.get(), preferencesProvider.get(), fzBoxApiProvider.get(), eventBusProvider.get(), loggerProvider.get());
  }

  /**
   * Static counterpart of the constructor.
   */
  public static SafeZoneMonitoringService_Factory create(Provider<NetworkUtils> networkUtilsProvider,
      Provider<Preferences> preferencesProvider,
      Provider<FzBoxApi> fzBoxApiProvider,
      Provider<EventBus> eventBusProvider,
      Provider<Logger> loggerProvider) {
    return new SafeZoneMonitoringService_Factory(networkUtilsProvider, preferencesProvider, fzBoxApiProvider, eventBusProvider, loggerProvider);
  }

  /**
   * Takes already resolved dependencies, so callers holding the objects themselves can build the
   * service without any Provider. The argument order must match the SafeZoneMonitoringService
   * constructor.
   */
  public static SafeZoneMonitoringService newInstance(NetworkUtils networkUtils, Preferences preferences, FzBoxApi fzBoxApi, EventBus eventBus, Logger logger) {
    return new SafeZoneMonitoringService(networkUtils, preferences, fzBoxApi, eventBus, logger);
  }
}
