/*
 * Creates DeviceEditViewModel objects from three providers: an event logger, a
 * DeviceEditRepository and a string supplier. No dependency is resolved until get is called, so
 * the providers can be wired before their values exist.
 */
package com.branetro.ui.devices;

import com.branetro.analytics.EventLogger;
import com.branetro.helper.StringSupplier;

import javax.inject.Provider;

public final class DeviceEditViewModel_Factory implements Provider {
  private final Provider<EventLogger> eventLoggerProvider;

  private final Provider<DeviceEditRepository> deviceEditRepositoryProvider;

  private final Provider<StringSupplier> stringSupplierProvider;

  public DeviceEditViewModel_Factory(Provider<EventLogger> eventLoggerProvider,
      Provider<DeviceEditRepository> deviceEditRepositoryProvider,
      Provider<StringSupplier> stringSupplierProvider) {
    this.eventLoggerProvider = eventLoggerProvider;
    this.deviceEditRepositoryProvider = deviceEditRepositoryProvider;
    this.stringSupplierProvider = stringSupplierProvider;
  }

  @Override
  public DeviceEditViewModel get() {
    // Requests one value from each provider per call, in the constructor's order of logger,
    // repository and strings, and wraps them in a new view model. Repeated calls never return the
    // same view model.
    return newInstance(eventLoggerProvider.get(), deviceEditRepositoryProvider.get(), stringSupplierProvider.get());
  }

  public static DeviceEditViewModel_Factory create(Provider<EventLogger> eventLoggerProvider,
      Provider<DeviceEditRepository> deviceEditRepositoryProvider,
      Provider<StringSupplier> stringSupplierProvider) {
    return new DeviceEditViewModel_Factory(eventLoggerProvider, deviceEditRepositoryProvider, stringSupplierProvider);
  }

  /**
   * Builds the view model directly, without using the providers, for callers that already hold
   * every dependency.
   */
  public static DeviceEditViewModel newInstance(EventLogger eventLogger,
      DeviceEditRepository deviceEditRepository, StringSupplier stringSupplier) {
    return new DeviceEditViewModel(eventLogger, deviceEditRepository, stringSupplier);
  }
}
