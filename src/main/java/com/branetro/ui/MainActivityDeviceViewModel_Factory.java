/*
 * Provides MainActivityDeviceViewModel instances. Each is built from a DeviceRepository,
 * Preferences, an EventBus and a PermissionsService taken from the four held providers when get()
 * is called. create wraps the providers in a new factory, and newInstance builds the view model
 * from values the caller already holds, bypassing the providers.
 */
package com.branetro.ui;

import com.branetro.app.PermissionsService;
import com.branetro.repository.DeviceRepository;
import com.branetro.repository.Preferences;

import javax.inject.Provider;

import org.greenrobot.eventbus.EventBus;

public final class MainActivityDeviceViewModel_Factory implements Provider<MainActivityDeviceViewModel> {
  private final Provider<DeviceRepository> deviceRepositoryProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<PermissionsService> permissionsServiceProvider;

  public MainActivityDeviceViewModel_Factory(
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<Preferences> preferencesProvider,
      Provider<EventBus> eventBusProvider,
      Provider<PermissionsService> permissionsServiceProvider) {
    this.deviceRepositoryProvider = deviceRepositoryProvider;
    this.preferencesProvider = preferencesProvider;
    this.eventBusProvider = eventBusProvider;
    this.permissionsServiceProvider = permissionsServiceProvider;
  }

  @Override
  public MainActivityDeviceViewModel get() {
    // The providers are queried in constructor order on every call, so each get() returns a new
    // view model; whether its dependencies are shared depends on those providers.
    return newInstance(deviceRepositoryProvider.get(), preferencesProvider.get(), eventBusProvider.get(), permissionsServiceProvider.get());
  }

  public static MainActivityDeviceViewModel_Factory create(
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<Preferences> preferencesProvider,
      Provider<EventBus> eventBusProvider,
      Provider<PermissionsService> permissionsServiceProvider) {
    return new MainActivityDeviceViewModel_Factory(deviceRepositoryProvider, preferencesProvider, eventBusProvider, permissionsServiceProvider);
  }

  public static MainActivityDeviceViewModel newInstance(DeviceRepository deviceRepository,
      Preferences preferences, EventBus eventBus, PermissionsService permissionsService) {
    // The argument order here must match the MainActivityDeviceViewModel constructor exactly,
    // because the preferences, event bus and service parameters are all of different types only by
    // declaration.
    return new MainActivityDeviceViewModel(deviceRepository, preferences, eventBus, permissionsService);
  }
}
