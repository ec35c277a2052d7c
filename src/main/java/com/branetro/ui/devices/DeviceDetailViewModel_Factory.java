/*
 * Creates DeviceDetailViewModel objects from three providers: one for the device manager, one for
 * the string supplier and one for the event logger. Neither create nor the constructor resolves
 * anything; they only keep the providers until get runs.
 */
package com.branetro.ui.devices;

import com.branetro.analytics.EventLogger;
import com.branetro.helper.StringSupplier;
import com.branetro.repository.DeviceManager;

import javax.inject.Provider;

public final class DeviceDetailViewModel_Factory implements Provider {
  private final Provider<DeviceManager> deviceManagerProvider;

  private final Provider<StringSupplier> stringSupplierProvider;

  private final Provider<EventLogger> eventLoggerProvider;

  public DeviceDetailViewModel_Factory(Provider<DeviceManager> deviceManagerProvider,
      Provider<StringSupplier> stringSupplierProvider, Provider<EventLogger> eventLoggerProvider) {
    this.deviceManagerProvider = deviceManagerProvider;
    this.stringSupplierProvider = stringSupplierProvider;
    this.eventLoggerProvider = eventLoggerProvider;
  }

  @Override
  public DeviceDetailViewModel get() {
    // Resolves the providers in constructor order on each call, so every get yields a new view
    // model. Whether the dependencies are shared between view models depends on the providers.
    return newInstance(deviceManagerProvider.get(), stringSupplierProvider.get(), eventLoggerProvider.get());
  }

  public static DeviceDetailViewModel_Factory create(
      Provider<DeviceManager> deviceManagerProvider,
      Provider<StringSupplier> stringSupplierProvider, Provider<EventLogger> eventLoggerProvider) {
    return new DeviceDetailViewModel_Factory(deviceManagerProvider, stringSupplierProvider, eventLoggerProvider);
  }

  /**
   * Builds a view model directly from dependencies the caller already has. The argument order
   * matches the view model's constructor.
   */
  public static DeviceDetailViewModel newInstance(DeviceManager deviceManager,
      StringSupplier stringSupplier, EventLogger eventLogger) {
    return new DeviceDetailViewModel(deviceManager, stringSupplier, eventLogger);
  }
}
