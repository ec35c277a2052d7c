/*
 * Builds PermissionsService instances from six dependencies. The constructor only stores the six
 * Providers, and nothing is resolved until get(). get() pulls one value from each Provider in the
 * constructor's parameter order and hands them to newInstance, which calls the PermissionsService
 * constructor directly. create is a static alternative to the constructor, and newInstance can be
 * used on its own when the dependencies are already in hand.
 */
package com.branetro.app;

import com.branetro.helper.BatteryOptimisationUtils;
import com.branetro.helper.PermissionsUtils;
import com.branetro.helper.ResourceProvider;
import com.branetro.helper.logger.Logger;
import com.branetro.repository.DeviceRepository;
import com.branetro.repository.Preferences;
import javax.inject.Provider;

public final class PermissionsService_Factory implements Provider<PermissionsService> {
  private final Provider<PermissionsUtils> permissionsUtilsProvider;

  private final Provider<ResourceProvider> resourceProviderProvider;

  private final Provider<DeviceRepository> deviceRepositoryProvider;

  private final Provider<BatteryOptimisationUtils> batteryOptimisationsProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<Logger> loggerProvider;

  /**
   * Keeps Providers rather than values, so each dependency is looked up only when a service is
   * built, and it can differ from call to call if its Provider returns new objects.
   */
  public PermissionsService_Factory(Provider<PermissionsUtils> permissionsUtilsProvider,
      Provider<ResourceProvider> resourceProviderProvider,
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<BatteryOptimisationUtils> batteryOptimisationsProvider,
      Provider<Preferences> preferencesProvider,
      Provider<Logger> loggerProvider) {
    this.permissionsUtilsProvider = permissionsUtilsProvider;
    this.resourceProviderProvider = resourceProviderProvider;
    this.deviceRepositoryProvider = deviceRepositoryProvider;
    this.batteryOptimisationsProvider = batteryOptimisationsProvider;
    this.preferencesProvider = preferencesProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public PermissionsService get() {
    // Every call builds a new PermissionsService. This class keeps no instance, so any scoping is
    // left to whatever wraps it.
    return newInstance(permissionsUtilsProvider.get(), resourceProviderProvider.get(), deviceRepositoryProvider.get(), batteryOptimisationsProvider.get(), preferencesProvider.get(), loggerProvider.get());
  }

  public static PermissionsService_Factory create(Provider<PermissionsUtils> permissionsUtilsProvider,
      Provider<ResourceProvider> resourceProviderProvider,
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<BatteryOptimisationUtils> batteryOptimisationsProvider,
      Provider<Preferences> preferencesProvider,
      Provider<Logger> loggerProvider) {
    return new PermissionsService_Factory(permissionsUtilsProvider, resourceProviderProvider, deviceRepositoryProvider, batteryOptimisationsProvider, preferencesProvider, loggerProvider);
  }

  public static PermissionsService newInstance(PermissionsUtils permissionsUtils, ResourceProvider resourceProvider, DeviceRepository deviceRepository, BatteryOptimisationUtils batteryOptimisations, Preferences preferences, Logger logger) {
    return new PermissionsService(permissionsUtils, resourceProvider, deviceRepository, batteryOptimisations, preferences, logger);
  }
}
