package com.branetro.app;

import com.branetro.helper.DeviceInfo;
import com.branetro.helper.logger.Logger;
import com.branetro.repository.DeviceRepository;
import com.branetro.repository.ParentRepository;
import com.branetro.repository.Preferences;
import com.google.gson.Gson;

public final class App_MembersInjector {
  public static void injectLog(App instance, Logger log) {
    instance.log = log;
  }

  public static void injectGson(App instance, Gson gson) {
    instance.gson = gson;
  }

  public static void injectParentRepository(App instance, ParentRepository parentRepository) {
    instance.parentRepository = parentRepository;
  }

  public static void injectDeviceRepository(App instance, DeviceRepository deviceRepository) {
    instance.deviceRepository = deviceRepository;
  }

  public static void injectPreferences(App instance, Preferences preferences) {
    instance.preferences = preferences;
  }

  public static void injectScreenReceiver(App instance, ScreenReceiver screenReceiver) {
    instance.screenReceiver = screenReceiver;
  }

  public static void injectDeviceInfo(App instance, DeviceInfo deviceInfo) {
    instance.deviceInfo = deviceInfo;
  }

  public static void injectInstalledAppsReportingService(App instance, InstalledAppsReportingService installedAppsReportingService) {
    instance.installedAppsReportingService = installedAppsReportingService;
  }

  public static void injectDeviceFeatureBlockingService(App instance, DeviceFeatureBlockingService deviceFeatureBlockingService) {
    instance.deviceFeatureBlockingService = deviceFeatureBlockingService;
  }

  public static void injectAppBlockingService(App instance, AppBlockingService appBlockingService) {
    instance.appBlockingService = appBlockingService;
  }

  public static void injectConnectivityObserver(App instance, ConnectivityObserver connectivityObserver) {
    instance.connectivityObserver = connectivityObserver;
  }

  public static void injectWalledGardenHeartbeatService(App instance, WalledGardenHeartbeatService walledGardenHeartbeatService) {
    instance.walledGardenHeartbeatService = walledGardenHeartbeatService;
  }

  public static void injectSafeZoneMonitoringService(App instance, SafeZoneMonitoringService safeZoneMonitoringService) {
    instance.safeZoneMonitoringService = safeZoneMonitoringService;
  }

  public static void injectPermissionsService(App instance, PermissionsService permissionsService) {
    instance.permissionsService = permissionsService;
  }
}
