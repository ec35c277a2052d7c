/*
 * Supplies DeviceManager objects to dependency injection: get pulls a ParentRepository from the
 * stored provider and passes it to the constructor, building a new DeviceManager on each call.
 */
package com.branetro.repository;

import javax.inject.Provider;

public final class DeviceManager_Factory implements Provider<DeviceManager> {
  private final Provider<ParentRepository> repositoryProvider;

  public DeviceManager_Factory(Provider<ParentRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public DeviceManager get() {
    return newInstance(repositoryProvider.get());
  }

  public static DeviceManager_Factory create(Provider<ParentRepository> repositoryProvider) {
    return new DeviceManager_Factory(repositoryProvider);
  }

  public static DeviceManager newInstance(ParentRepository repository) {
    return new DeviceManager(repository);
  }
}
