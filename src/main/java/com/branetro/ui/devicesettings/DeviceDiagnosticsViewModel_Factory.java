/*
 * Builds DeviceDiagnosticsViewModel instances from three injected providers. The constructor only
 * stores the providers. Each get() call pulls one value from every provider, in the order device
 * info, device repository, resource provider, and passes them to newInstance. newInstance is the
 * single place that calls the view model constructor, so its argument order must match that
 * constructor. create is a static alternative to calling the factory constructor directly.
 */
package com.branetro.ui.devicesettings;

import com.branetro.helper.DeviceInfo;
import com.branetro.helper.ResourceProvider;
import com.branetro.repository.DeviceRepository;

import javax.inject.Provider;

public final class DeviceDiagnosticsViewModel_Factory implements Provider<DeviceDiagnosticsViewModel> {
  private final Provider<DeviceInfo> deviceInfoProvider;

  private final Provider<DeviceRepository> deviceRepositoryProvider;

  private final Provider<ResourceProvider> resourceProvider;

  public DeviceDiagnosticsViewModel_Factory(Provider<DeviceInfo> deviceInfoProvider,
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<ResourceProvider> resourceProvider) {
    this.deviceInfoProvider = deviceInfoProvider;
    this.deviceRepositoryProvider = deviceRepositoryProvider;
    this.resourceProvider = resourceProvider;
  }

  @Override
  public DeviceDiagnosticsViewModel get() {
    // Every provider is queried again on each call, so whether view models share these
    // dependencies depends only on how the providers are scoped.
    return newInstance(deviceInfoProvider.get(), deviceRepositoryProvider.get(), resourceProvider.get());
  }

  public static DeviceDiagnosticsViewModel_Factory create(
      Provider<DeviceInfo> deviceInfoProvider, Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<ResourceProvider> resourceProvider) {
    return new DeviceDiagnosticsViewModel_Factory(deviceInfoProvider, deviceRepositoryProvider, resourceProvider);
  }

  public static DeviceDiagnosticsViewModel newInstance(DeviceInfo deviceInfo,
      DeviceRepository deviceRepository, ResourceProvider resourceProvider) {
    return new DeviceDiagnosticsViewModel(deviceInfo, deviceRepository, resourceProvider);
  }
}
