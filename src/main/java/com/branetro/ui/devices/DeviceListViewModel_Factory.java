/*
 * Creates DeviceListViewModel objects from providers of a DeviceManager, a ParentRepository and a
 * StringSupplier. create and the constructor only store the three providers, and each get resolves
 * them into a newly built view model.
 */
package com.branetro.ui.devices;

import com.branetro.helper.StringSupplier;
import com.branetro.repository.DeviceManager;
import com.branetro.repository.ParentRepository;

import javax.inject.Provider;

public final class DeviceListViewModel_Factory implements Provider {
  private final Provider<DeviceManager> deviceManagerProvider;

  private final Provider<ParentRepository> parentRepositoryProvider;

  private final Provider<StringSupplier> stringSupplierProvider;

  public DeviceListViewModel_Factory(Provider<DeviceManager> deviceManagerProvider,
      Provider<ParentRepository> parentRepositoryProvider,
      Provider<StringSupplier> stringSupplierProvider) {
    this.deviceManagerProvider = deviceManagerProvider;
    this.parentRepositoryProvider = parentRepositoryProvider;
    this.stringSupplierProvider = stringSupplierProvider;
  }

  @Override
  public DeviceListViewModel get() {
    // Resolves every provider on each call in the constructor's order, so each result is a
    // distinct view model. Whether the dependencies are shared between results depends on how the
    // providers behave.
    return newInstance(deviceManagerProvider.get(), parentRepositoryProvider.get(), stringSupplierProvider.get());
  }

  public static DeviceListViewModel_Factory create(
      Provider<DeviceManager> deviceManagerProvider,
      Provider<ParentRepository> parentRepositoryProvider,
      Provider<StringSupplier> stringSupplierProvider) {
    return new DeviceListViewModel_Factory(deviceManagerProvider, parentRepositoryProvider, stringSupplierProvider);
  }

  /**
   * Static construction from dependencies the caller already holds. The parameter order must stay
   * aligned with the DeviceListViewModel constructor.
   */
  public static DeviceListViewModel newInstance(DeviceManager deviceManager,
      ParentRepository parentRepository, StringSupplier stringSupplier) {
    return new DeviceListViewModel(deviceManager, parentRepository, stringSupplier);
  }
}
