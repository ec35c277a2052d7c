/*
 * Creates DeviceEditTypeViewModel objects from an event logger provider and a DeviceEditRepository
 * provider. The constructor and create only keep the providers.
 */
package com.branetro.ui.devices;

import com.branetro.analytics.EventLogger;

import javax.inject.Provider;

public final class DeviceEditTypeViewModel_Factory implements Provider {
  private final Provider<EventLogger> eventLoggerProvider;

  private final Provider<DeviceEditRepository> deviceEditRepositoryProvider;

  public DeviceEditTypeViewModel_Factory(Provider<EventLogger> eventLoggerProvider,
      Provider<DeviceEditRepository> deviceEditRepositoryProvider) {
    this.eventLoggerProvider = eventLoggerProvider;
    this.deviceEditRepositoryProvider = deviceEditRepositoryProvider;
  }

  @Override
  public DeviceEditTypeViewModel get() {
    // Builds a new view model on every call from freshly requested provider values, with the
    // logger passed first as the constructor expects.
    return newInstance(eventLoggerProvider.get(), deviceEditRepositoryProvider.get());
  }

  public static DeviceEditTypeViewModel_Factory create(
      Provider<EventLogger> eventLoggerProvider,
      Provider<DeviceEditRepository> deviceEditRepositoryProvider) {
    return new DeviceEditTypeViewModel_Factory(eventLoggerProvider, deviceEditRepositoryProvider);
  }

  /**
   * Static construction for callers that already have both dependencies and need no provider.
   */
  public static DeviceEditTypeViewModel newInstance(EventLogger eventLogger,
      DeviceEditRepository deviceEditRepository) {
    return new DeviceEditTypeViewModel(eventLogger, deviceEditRepository);
  }
}
