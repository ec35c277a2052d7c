/*
 * Supplies DeviceRepository objects to dependency injection. The factory holds twelve providers,
 * one for each constructor parameter. get reads each provider once and passes the results, in the
 * same order, through newInstance to the DeviceRepository constructor, so each call builds a new
 * repository. create builds the factory from the same provider list, and newInstance serves
 * callers that already hold the objects.
 */
package com.branetro.repository;

import android.content.Context;

import com.branetro.analytics.EventLogger;
import com.branetro.app.SafeZoneMonitoringService;
import com.branetro.app.VpnMonitoringService;
import com.branetro.helper.DeviceInfo;
import com.branetro.helper.NetworkUtils;
import com.branetro.helper.logger.Logger;
import com.branetro.model.DeviceModel;
import com.branetro.network.mdmapi.MdmApi;
import com.branetro.repository.persistence.Persister;
import com.google.gson.Gson;

import javax.inject.Provider;

import org.greenrobot.eventbus.EventBus;

public final class DeviceRepository_Factory implements Provider<DeviceRepository> {
  private final Provider<Preferences> preferencesProvider;

  private final Provider<Context> contextProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<SafeZoneMonitoringService> safeZoneMonitoringServiceProvider;

  private final Provider<EventLogger> eventLoggerProvider;

  /**
   * Feeds the constructor's MdmApi parameter, which newInstance calls mdm.
   */
  private final Provider<MdmApi> mdmProvider;

  private final Provider<Logger> loggerProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<NetworkUtils> networkUtilsProvider;

  private final Provider<DeviceInfo> deviceInfoProvider;

  /**
   * Must yield a Persister parameterized for DeviceModel, unlike ParentRepository_Factory, which
   * takes a ZoneManagerPersister.
   */
  private final Provider<Persister<DeviceModel>> persisterProvider;

  private final Provider<VpnMonitoringService> vpnMonitoringServiceProvider;

  /**
   * All twelve dependency types are distinct, so passing arguments in the wrong order fails to
   * compile instead of swapping dependencies.
   */
  public DeviceRepository_Factory(Provider<Preferences> preferencesProvider,
      Provider<Context> contextProvider, Provider<Gson> gsonProvider,
      Provider<SafeZoneMonitoringService> safeZoneMonitoringServiceProvider,
      Provider<EventLogger> eventLoggerProvider, Provider<MdmApi> mdmProvider,
      Provider<Logger> loggerProvider, Provider<EventBus> eventBusProvider,
      Provider<NetworkUtils> networkUtilsProvider, Provider<DeviceInfo> deviceInfoProvider,
      Provider<Persister<DeviceModel>> persisterProvider,
      Provider<VpnMonitoringService> vpnMonitoringServiceProvider) {
    this.preferencesProvider = preferencesProvider;
    this.contextProvider = contextProvider;
    this.gsonProvider = gsonProvider;
    this.safeZoneMonitoringServiceProvider = safeZoneMonitoringServiceProvider;
    this.eventLoggerProvider = eventLoggerProvider;
    this.mdmProvider = mdmProvider;
    this.loggerProvider = loggerProvider;
    this.eventBusProvider = eventBusProvider;
    this.networkUtilsProvider = networkUtilsProvider;
    this.deviceInfoProvider = deviceInfoProvider;
    this.persisterProvider = persisterProvider;
    this.vpnMonitoringServiceProvider = vpnMonitoringServiceProvider;
  }

  @Override
  public DeviceRepository get() {
    // Each provider is called once per get, in constructor order, before the constructor runs. If
    // any provider throws, no DeviceRepository is built and the providers after it are not called.
    return newInstance(preferencesProvider.get(), contextProvider.get(), gsonProvider.get(), safeZoneMonitoringServiceProvider.get(), eventLoggerProvider.get(), mdmProvider.get(), loggerProvider.get(), eventBusProvider.get(), networkUtilsProvider.get(), deviceInfoProvider.get(), persisterProvider.get(), vpnMonitoringServiceProvider.get());
  }

  public static DeviceRepository_Factory create(Provider<Preferences> preferencesProvider,
      Provider<Context> contextProvider, Provider<Gson> gsonProvider,
      Provider<SafeZoneMonitoringService> safeZoneMonitoringServiceProvider,
      Provider<EventLogger> eventLoggerProvider, Provider<MdmApi> mdmProvider,
      Provider<Logger> loggerProvider, Provider<EventBus> eventBusProvider,
      Provider<NetworkUtils> networkUtilsProvider, Provider<DeviceInfo> deviceInfoProvider,
      Provider<Persister<DeviceModel>> persisterProvider,
      Provider<VpnMonitoringService> vpnMonitoringServiceProvider) {
    // Does the same as the constructor: both only store the providers and call none of them, so
    // nothing is resolved until get runs.
    return new DeviceRepository_Factory(preferencesProvider, contextProvider, gsonProvider, safeZoneMonitoringServiceProvider, eventLoggerProvider, mdmProvider, loggerProvider, eventBusProvider, networkUtilsProvider, deviceInfoProvider, persisterProvider, vpnMonitoringServiceProvider);
  }

  public static DeviceRepository newInstance(Preferences preferences, Context context, Gson gson,
      SafeZoneMonitoringService safeZoneMonitoringService, EventLogger eventLogger, MdmApi mdm,
      Logger logger, EventBus eventBus, NetworkUtils networkUtils, DeviceInfo deviceInfo,
      Persister<DeviceModel> persister, VpnMonitoringService vpnMonitoringService) {
    // The objects passed here are used as given, with no provider lookup.
    return new DeviceRepository(preferences, context, gson, safeZoneMonitoringService, eventLogger, mdm, logger, eventBus, networkUtils, deviceInfo, persister, vpnMonitoringService);
  }
}
