package com.branetro.app;

import android.content.Context;
import com.branetro.helper.PrivilegedAppsUtils;
import com.branetro.helper.logger.Logger;
import com.branetro.network.mdmapi.MdmApi;
import com.branetro.repository.DeviceRepository;
import com.branetro.repository.Preferences;
import javax.inject.Provider;
import org.greenrobot.eventbus.EventBus;

public final class AppBlockingService_Factory implements Provider<AppBlockingService> {
  private final Provider<MdmApi> mdmApiProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<Logger> loggerProvider;

  private final Provider<DeviceRepository> deviceRepositoryProvider;

  private final Provider<VpnMonitoringService> vpnMonitoringServiceProvider;

  private final Provider<PermissionsService> permissionsServiceProvider;

  private final Provider<PrivilegedAppsUtils> privilegedAppsUtilsProvider;

  private final Provider<AppBlockingUtils> blockUtilsProvider;

  private final Provider<Context> contextProvider;

  public AppBlockingService_Factory(Provider<MdmApi> mdmApiProvider,
      Provider<EventBus> eventBusProvider,
      Provider<Preferences> preferencesProvider,
      Provider<Logger> loggerProvider,
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<VpnMonitoringService> vpnMonitoringServiceProvider,
      Provider<PermissionsService> permissionsServiceProvider,
      Provider<PrivilegedAppsUtils> privilegedAppsUtilsProvider,
      Provider<AppBlockingUtils> blockUtilsProvider,
      Provider<Context> contextProvider) {
    this.mdmApiProvider = mdmApiProvider;
    this.eventBusProvider = eventBusProvider;
    this.preferencesProvider = preferencesProvider;
    this.loggerProvider = loggerProvider;
    this.deviceRepositoryProvider = deviceRepositoryProvider;
    this.vpnMonitoringServiceProvider = vpnMonitoringServiceProvider;
    this.permissionsServiceProvider = permissionsServiceProvider;
    this.privilegedAppsUtilsProvider = privilegedAppsUtilsProvider;
    this.blockUtilsProvider = blockUtilsProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AppBlockingService get() {
    return newInstance(mdmApiProvider.get(), eventBusProvider.get(), preferencesProvider.get(), loggerProvider.get(), deviceRepositoryProvider.get(), vpnMonitoringServiceProvider.get(), permissionsServiceProvider.get(), privilegedAppsUtilsProvider.get(), blockUtilsProvider.get(), contextProvider.get());
  }

  public static AppBlockingService_Factory create(Provider<MdmApi> mdmApiProvider,
      Provider<EventBus> eventBusProvider,
      Provider<Preferences> preferencesProvider,
      Provider<Logger> loggerProvider,
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<VpnMonitoringService> vpnMonitoringServiceProvider,
      Provider<PermissionsService> permissionsServiceProvider,
      Provider<PrivilegedAppsUtils> privilegedAppsUtilsProvider,
      Provider<AppBlockingUtils> blockUtilsProvider,
      Provider<Context> contextProvider) {
    return new AppBlockingService_Factory(mdmApiProvider, eventBusProvider, preferencesProvider, loggerProvider, deviceRepositoryProvider, vpnMonitoringServiceProvider, permissionsServiceProvider, privilegedAppsUtilsProvider, blockUtilsProvider, contextProvider);
  }

  public static AppBlockingService newInstance(MdmApi mdmApi, EventBus eventBus, Preferences preferences, Logger logger, DeviceRepository deviceRepository, VpnMonitoringService vpnMonitoringService, PermissionsService permissionsService, PrivilegedAppsUtils privilegedAppsUtils, AppBlockingUtils blockUtils, Context context) {
    return new AppBlockingService(mdmApi, eventBus, preferences, logger, deviceRepository, vpnMonitoringService, permissionsService, privilegedAppsUtils, blockUtils, context);
  }
}
