/*
 * Builds WalledGardenHeartbeatService instances from five Providers, which the constructor stores.
 * get() resolves them at call time and passes the results, in constructor order, to newInstance.
 * One of the dependencies, SafeZoneMonitoringService, is itself a service from this package
 * obtained through its own Provider, so the heartbeat service's dependency chain also includes
 * everything that service needs.
 */
package com.branetro.app;

import com.branetro.helper.logger.Logger;
import com.branetro.network.fzbox.FzBoxApi;
import com.branetro.repository.DeviceRepository;
import javax.inject.Provider;
import org.greenrobot.eventbus.EventBus;

public final class WalledGardenHeartbeatService_Factory implements Provider<WalledGardenHeartbeatService> {
  private final Provider<FzBoxApi> fzBoxApiProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<DeviceRepository> deviceRepositoryProvider;

  /**
   * Whether this yields a shared or a fresh SafeZoneMonitoringService depends on the Provider
   * passed in. SafeZoneMonitoringService_Factory on its own would build a new one per call.
   */
  private final Provider<SafeZoneMonitoringService> safeZoneMonitoringServiceProvider;

  private final Provider<Logger> loggerProvider;

  public WalledGardenHeartbeatService_Factory(Provider<FzBoxApi> fzBoxApiProvider,
      Provider<EventBus> eventBusProvider,
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<SafeZoneMonitoringService> safeZoneMonitoringServiceProvider,
      Provider<Logger> loggerProvider) {
    this.fzBoxApiProvider = fzBoxApiProvider;
    this.eventBusProvider = eventBusProvider;
    this.deviceRepositoryProvider = deviceRepositoryProvider;
    this.safeZoneMonitoringServiceProvider = safeZoneMonitoringServiceProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public WalledGardenHeartbeatService get() {
    // Each call resolves all five Providers anew and returns a new service.
    return newInstance(fzBoxApiProvider.get(), eventBusProvider.get(), deviceRepositoryProvider.get(), safeZoneMonitoringServiceProvider.get(), loggerProvider.get());
  }

  public static WalledGardenHeartbeatService_Factory create(Provider<FzBoxApi> fzBoxApiProvider,
      Provider<EventBus> eventBusProvider,
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<SafeZoneMonitoringService> safeZoneMonitoringServiceProvider,
      Provider<Logger> loggerProvider) {
    return new WalledGardenHeartbeatService_Factory(fzBoxApiProvider, eventBusProvider, deviceRepositoryProvider, safeZoneMonitoringServiceProvider, loggerProvider);
  }

  public static WalledGardenHeartbeatService newInstance(FzBoxApi fzBoxApi, EventBus eventBus, DeviceRepository deviceRepository, SafeZoneMonitoringService safeZoneMonitoringService, Logger logger) {
    return new WalledGardenHeartbeatService(fzBoxApi, eventBus, deviceRepository, safeZoneMonitoringService, logger);
  }
}
