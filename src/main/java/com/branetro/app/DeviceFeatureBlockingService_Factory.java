package com.branetro.app;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import com.branetro.helper.logger.Logger;
import com.branetro.repository.DeviceRepository;
import com.branetro.repository.Preferences;
import javax.inject.Provider;
import org.greenrobot.eventbus.EventBus;

public final class DeviceFeatureBlockingService_Factory implements Provider<DeviceFeatureBlockingService> {
  private final Provider<Context> contextProvider;

  private final Provider<Preferences> prefsProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<Logger> loggerProvider;

  private final Provider<DevicePolicyManager> devicePolicyManagerProvider;

  private final Provider<DeviceRepository> deviceRepositoryProvider;

  private final Provider<AppBlockingService> appBlockingServiceProvider;

  public DeviceFeatureBlockingService_Factory(Provider<Context> contextProvider,
      Provider<Preferences> prefsProvider,
      Provider<EventBus> eventBusProvider,
      Provider<Logger> loggerProvider,
      Provider<DevicePolicyManager> devicePolicyManagerProvider,
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<AppBlockingService> appBlockingServiceProvider) {
    this.contextProvider = contextProvider;
    this.prefsProvider = prefsProvider;
    this.eventBusProvider = eventBusProvider;
    this.loggerProvider = loggerProvider;
    this.devicePolicyManagerProvider = devicePolicyManagerProvider;
    this.deviceRepositoryProvider = deviceRepositoryProvider;
    this.appBlockingServiceProvider = appBlockingServiceProvider;
  }

  @Override
  public DeviceFeatureBlockingService get() {
    return newInstance(contextProvider.get(), prefsProvider.get(), eventBusProvider.get(), loggerProvider.get(), devicePolicyManagerProvider.get(), deviceRepositoryProvider.get(), appBlockingServiceProvider.get());
  }

  public static DeviceFeatureBlockingService_Factory create(Provider<Context> contextProvider,
      Provider<Preferences> prefsProvider,
      Provider<EventBus> eventBusProvider,
      Provider<Logger> loggerProvider,
      Provider<DevicePolicyManager> devicePolicyManagerProvider,
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<AppBlockingService> appBlockingServiceProvider) {
    return new DeviceFeatureBlockingService_Factory(contextProvider, prefsProvider, eventBusProvider, loggerProvider, devicePolicyManagerProvider, deviceRepositoryProvider, appBlockingServiceProvider);
  }

  public static DeviceFeatureBlockingService newInstance(Context context, Preferences prefs, EventBus eventBus, Logger logger, DevicePolicyManager devicePolicyManager, DeviceRepository deviceRepository, AppBlockingService appBlockingService) {
    return new DeviceFeatureBlockingService(context, prefs, eventBus, logger, devicePolicyManager, deviceRepository, appBlockingService);
  }
}
