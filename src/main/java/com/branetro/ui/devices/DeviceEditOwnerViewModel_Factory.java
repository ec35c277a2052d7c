/*
 * Creates DeviceEditOwnerViewModel objects, each pairing an event logger with a
 * DeviceEditRepository taken from the given providers.
 */
package com.branetro.ui.devices;

import com.branetro.analytics.EventLogger;

import javax.inject.Provider;

public final class DeviceEditOwnerViewModel_Factory implements Provider {
  private final Provider<EventLogger> eventLoggerProvider;

  private final Provider<DeviceEditRepository> deviceEditRepositoryProvider;

  public DeviceEditOwnerViewModel_Factory(Provider<EventLogger> eventLoggerProvider,
      Provider<DeviceEditRepository> deviceEditRepositoryProvider) {
    this.eventLoggerProvider = eventLoggerProvider;
    this.deviceEditRepositoryProvider = deviceEditRepositoryProvider;
  }

  @Override
  public DeviceEditOwnerViewModel get() {
    // Pulls one value from each provider per call and wraps the two in a new view model; nothing
    // is kept between calls.
    return newInstance(eventLoggerProvider.get(), deviceEditRepositoryProvider.get());
  }

  public static DeviceEditOwnerViewModel_Factory create(
      Provider<EventLogger> eventLoggerProvider,
      Provider<DeviceEditRepository> deviceEditRepositoryProvider) {
    return new DeviceEditOwnerViewModel_Factory(eventLoggerProvider, deviceEditRepositoryProvider);
  }

  /**
   * Builds the view model directly from ready dependencies, without going through any provider.
   */
  public static DeviceEditOwnerViewModel newInstance(EventLogger eventLogger,
      DeviceEditRepository deviceEditRepository) {
    return new DeviceEditOwnerViewModel(eventLogger, deviceEditRepository);
  }
}
