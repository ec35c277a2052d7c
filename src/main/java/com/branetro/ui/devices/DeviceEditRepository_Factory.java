/*
 * Supplies DeviceEditRepository objects built from a ParentRepository and a DeviceManager. This is
 * the repository type that the device edit view model factories in this package take through their
 * providers.
 */
package com.branetro.ui.devices;

import com.branetro.repository.DeviceManager;
import com.branetro.repository.ParentRepository;

import javax.inject.Provider;

public final class DeviceEditRepository_Factory implements Provider {
  private final Provider<ParentRepository> parentRepositoryProvider;

  private final Provider<DeviceManager> deviceManagerProvider;

  public DeviceEditRepository_Factory(Provider<ParentRepository> parentRepositoryProvider,
      Provider<DeviceManager> deviceManagerProvider) {
    this.parentRepositoryProvider = parentRepositoryProvider;
    this.deviceManagerProvider = deviceManagerProvider;
  }

  @Override
  public DeviceEditRepository get() {
    // Each call fetches values from both providers and constructs a new repository. A single
    // instance is shared only if the caller reuses it.
    return newInstance(parentRepositoryProvider.get(), deviceManagerProvider.get());
  }

  public static DeviceEditRepository_Factory create(
      Provider<ParentRepository> parentRepositoryProvider,
      Provider<DeviceManager> deviceManagerProvider) {
    return new DeviceEditRepository_Factory(parentRepositoryProvider, deviceManagerProvider);
  }

  /**
   * Direct construction for callers that already hold both dependencies.
   */
  public static DeviceEditRepository newInstance(ParentRepository parentRepository,
      DeviceManager deviceManager) {
    return new DeviceEditRepository(parentRepository, deviceManager);
  }
}
