/*
 * Builds and holds the app's object graph with the Dagger runtime, then hands ready objects to
 * activities, fragments, services and receivers that cannot be constructed by it. The builder
 * supplies the application module and default-constructs the other three; the constructor stores
 * all four and runs initialize, which links each Provider field to the providers of its
 * dependencies, so every field must be set before any inject or getter runs. Each inject method
 * fills one target's fields through its members-injector helpers, pulling cached or fresh objects
 * from those providers. The lifetime of each object follows its wrapper: DoubleCheck, SingleCheck
 * or none.
 */
package com.branetro.app.dagger.component;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;

import au.com.branetro.services.WindowChangeAccessibilityService;
import au.com.branetro.services.WindowChangeAccessibilityService_MembersInjector;

import com.branetro.analytics.AnalyticsAdapter;
import com.branetro.analytics.EventLogger;
import com.branetro.analytics.EventLogger_Factory;
import com.branetro.app.App;
import com.branetro.app.AppBlockingService;
import com.branetro.app.AppBlockingService_Factory;
import com.branetro.app.AppBlockingUtils;
import com.branetro.app.AppBlockingUtils_Factory;
import com.branetro.app.AppConfig;
import com.branetro.app.App_MembersInjector;
import com.branetro.app.ConnectivityObserver;
import com.branetro.app.DeviceFeatureBlockingService;
import com.branetro.app.DeviceFeatureBlockingService_Factory;
import com.branetro.app.FzNotificationChannels;
import com.branetro.app.InstalledAppsProvider;
import com.branetro.app.InstalledAppsReportingService;
import com.branetro.app.LocationMonitoringService;
import com.branetro.app.LocationMonitoringService_MembersInjector;
import com.branetro.app.MessagingService;
import com.branetro.app.MessagingService_MembersInjector;
import com.branetro.app.NotificationActionReceiver;
import com.branetro.app.NotificationActionReceiver_MembersInjector;
import com.branetro.app.PermissionsService;
import com.branetro.app.PermissionsService_Factory;
import com.branetro.app.SafeZoneMonitoringService;
import com.branetro.app.SafeZoneMonitoringService_Factory;
import com.branetro.app.ScreenReceiver;
import com.branetro.app.ScreenReceiver_Factory;
import com.branetro.app.StickyService;
import com.branetro.app.StickyService_MembersInjector;
import com.branetro.app.VpnMonitoringService;
import com.branetro.app.WalledGardenHeartbeatService;
import com.branetro.app.WalledGardenHeartbeatService_Factory;
import com.branetro.app.dagger.module.ApplicationModule;
import com.branetro.app.dagger.module.ApplicationModule_ProvideApplicationFactory;
import com.branetro.app.dagger.module.ApplicationModule_ProvideContextFactory;
import com.branetro.app.dagger.module.ApplicationModule_ProvideDevicePolicyManagerFactory;
import com.branetro.app.dagger.module.SessionModule;
import com.branetro.app.dagger.module.SessionModule_ProvideDeviceModelPersisterFactory;
import com.branetro.app.dagger.module.SessionModule_ProvideResourceProviderFactory;
import com.branetro.app.dagger.module.SessionModule_ProvideTodoItemManagerFactory;
import com.branetro.app.dagger.module.SessionModule_ProvideVpnMonitoringServiceFactory;
import com.branetro.app.dagger.module.ThirdPartyModule;
import com.branetro.app.dagger.module.ThirdPartyModule_ProvideDefaultEventBusFactory;
import com.branetro.app.dagger.module.ThirdPartyModule_ProvideFirebaseAnalyticsFactory;
import com.branetro.app.dagger.module.ThirdPartyModule_ProvideGsonFactory;
import com.branetro.app.dagger.module.ThirdPartyModule_ProvideImageLoaderFactory;
import com.branetro.app.dagger.module.ThirdPartyModule_ProvideNetworkLogInterceptor$app_prodBranetroReleaseFactory;
import com.branetro.app.dagger.module.ThirdPartyModule_ProvideNoAuthHttpClient$app_prodBranetroReleaseFactory;
import com.branetro.app.dagger.module.ThirdPartyModule_ProvidePicasso$app_prodBranetroReleaseFactory;
import com.branetro.app.dagger.module.UtilitiesModule;
import com.branetro.app.dagger.module.UtilitiesModule_ProvideLoggerFactory;
import com.branetro.helper.BatteryOptimisationUtils;
import com.branetro.helper.BatteryOptimisationUtils_Factory;
import com.branetro.helper.Billing;
import com.branetro.helper.Billing_MembersInjector;
import com.branetro.helper.Cryptography;
import com.branetro.helper.Cryptography_Factory;
import com.branetro.helper.DeviceInfo;
import com.branetro.helper.DeviceInfo_Factory;
import com.branetro.helper.ImageLoader;
import com.branetro.helper.NetworkUtils;
import com.branetro.helper.NetworkUtils_Factory;
import com.branetro.helper.PermissionsUtils;
import com.branetro.helper.PermissionsUtils_Factory;
import com.branetro.helper.PrivilegedAppsUtils;
import com.branetro.helper.PrivilegedAppsUtils_Factory;
import com.branetro.helper.ResourceProvider;
import com.branetro.helper.StringSupplier;
import com.branetro.helper.StringSupplier_Factory;
import com.branetro.helper.Time;
import com.branetro.helper.Time_Factory;
import com.branetro.helper.ViewModelFactory;
import com.branetro.helper.logger.Logger;
import com.branetro.model.DeviceModel;
import com.branetro.network.fzbox.FzBoxApi;
import com.branetro.network.fzbox.FzBoxApi_Factory;
import com.branetro.network.interceptors.LogInterceptor;
import com.branetro.network.mdmapi.MdmApi;
import com.branetro.network.mdmapi.MdmApi_Factory;
import com.branetro.repository.DeviceManager;
import com.branetro.repository.DeviceManager_Factory;
import com.branetro.repository.DeviceRepository;
import com.branetro.repository.DeviceRepository_Factory;
import com.branetro.repository.LocationRepository;
import com.branetro.repository.LocationRepository_Factory;
import com.branetro.repository.ParentRepository;
import com.branetro.repository.ParentRepository_Factory;
import com.branetro.repository.Preferences;
import com.branetro.repository.Preferences_Factory;
import com.branetro.repository.SharedParentRepository;
import com.branetro.repository.SharedParentRepository_Factory;
import com.branetro.repository.TodoItemManager;
import com.branetro.repository.persistence.CryptoFilePersisterFactory;
import com.branetro.repository.persistence.CryptoFilePersisterFactory_Factory;
import com.branetro.repository.persistence.CryptoStorage;
import com.branetro.repository.persistence.CryptoStorage_Factory;
import com.branetro.repository.persistence.Persister;
import com.branetro.repository.persistence.ZoneManagerPersister;
import com.branetro.repository.persistence.ZoneManagerPersister_Factory;
import com.branetro.ui.AddChildDetailsFragment;
import com.branetro.ui.AddChildDetailsFragment_MembersInjector;
import com.branetro.ui.AssignDeviceFragment;
import com.branetro.ui.AssignDeviceFragment_MembersInjector;
import com.branetro.ui.BaseActivity;
import com.branetro.ui.BaseActivity_MembersInjector;
import com.branetro.ui.BaseFragment;
import com.branetro.ui.BaseFragment_MembersInjector;
import com.branetro.ui.BlockAllAppsActivity;
import com.branetro.ui.BlockAllAppsActivity_MembersInjector;
import com.branetro.ui.BlockAllAppsViewModel;
import com.branetro.ui.BlockAllAppsViewModel_Factory;
import com.branetro.ui.CreateGuestFragment;
import com.branetro.ui.CreateGuestFragment_MembersInjector;
import com.branetro.ui.MainActivityDevice;
import com.branetro.ui.MainActivityDeviceViewModel;
import com.branetro.ui.MainActivityDeviceViewModel_Factory;
import com.branetro.ui.biometricauth.BiometricAuth;
import com.branetro.ui.biometricauth.BiometricAuthActivity;
import com.branetro.ui.biometricauth.BiometricAuthActivity_MembersInjector;
import com.branetro.ui.biometricauth.BiometricAuth_MembersInjector;
import com.branetro.ui.changecontrol.ChangeControlFragment;
import com.branetro.ui.changecontrol.ChangeControlFragment_MembersInjector;
import com.branetro.ui.changecontrol.ChangeControlViewModel;
import com.branetro.ui.changecontrol.ChangeControlViewModel_Factory;
import com.branetro.ui.devices.DeviceDetailViewModel;
import com.branetro.ui.devices.DeviceDetailViewModel_Factory;
import com.branetro.ui.devices.DeviceEditOwnerViewModel;
import com.branetro.ui.devices.DeviceEditOwnerViewModel_Factory;
import com.branetro.ui.devices.DeviceEditRepository;
import com.branetro.ui.devices.DeviceEditRepository_Factory;
import com.branetro.ui.devices.DeviceEditTypeViewModel;
import com.branetro.ui.devices.DeviceEditTypeViewModel_Factory;
import com.branetro.ui.devices.DeviceEditViewModel;
import com.branetro.ui.devices.DeviceEditViewModel_Factory;
import com.branetro.ui.devices.DeviceListViewModel;
import com.branetro.ui.devices.DeviceListViewModel_Factory;
import com.branetro.ui.devicesettings.DeviceDiagnosticsViewModel;
import com.branetro.ui.devicesettings.DeviceDiagnosticsViewModel_Factory;
import com.branetro.ui.devicesettings.PermissionsViewModel;
import com.branetro.ui.devicesettings.PermissionsViewModel_Factory;
import com.branetro.ui.memberedit.MemberEditFragment;
import com.branetro.ui.memberedit.MemberEditFragmentViewModel;
import com.branetro.ui.memberedit.MemberEditFragmentViewModel_Factory;
import com.branetro.ui.memberedit.MemberEditFragment_MembersInjector;
import com.branetro.ui.referral.ReferralViewModel;
import com.branetro.ui.referral.ReferralViewModel_Factory;
import com.branetro.ui.todo.TodoDetailViewModel;
import com.branetro.ui.todo.TodoDetailViewModel_Factory;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.SingleCheck;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

/**
 * Only entry to the graph: obtain it through builder(), then call inject for framework-created
 * objects or the getters for service and view-model factories.
 */
public final class DaggerGlobalComponent implements GlobalComponent {
  /**
   * Module instances kept after construction so later methods can call module provide methods
   * directly, such as the logger, context and event bus ones, without going through a Provider.
   */
  private final UtilitiesModule utilitiesModule;

  private final ThirdPartyModule thirdPartyModule;

  private final ApplicationModule applicationModule;

  private final SessionModule sessionModule;

  /**
   * Self reference to this component, set at construction and never reassigned.
   */
  private final DaggerGlobalComponent globalComponent = this;

  /**
   * Unwrapped factory over the application module, so each get() asks the module again instead of
   * caching a context.
   */
  private Provider<Context> provideContextProvider;

  /**
   * Memoised by SingleCheck; every Gson user in the graph (persisters, preferences, repositories,
   * injected screens) shares this one provider.
   */
  private Provider<Gson> provideGsonProvider;

  /**
   * Unwrapped, so each get() calls the module's event bus method again; any sharing of one bus
   * comes from that method, not from this provider.
   */
  private Provider<EventBus> provideDefaultEventBusProvider;

  /**
   * DoubleCheck keeps one crypto storage for the component's lifetime, built lazily on first get()
   * with a thread-safe lock.
   */
  private Provider<CryptoStorage> cryptoStorageProvider;

  private Provider<Cryptography> cryptographyProvider;

  private Provider<CryptoFilePersisterFactory> cryptoFilePersisterFactoryProvider;

  /**
   * Unscoped, so each consumer that asks for the zone persister receives a new one, all built over
   * the same cached persister factory.
   */
  private Provider<ZoneManagerPersister> zoneManagerPersisterProvider;

  private Provider<Logger> provideLoggerProvider;

  private Provider<DeviceInfo> deviceInfoProvider;

  private Provider<ParentRepository> parentRepositoryProvider;

  private Provider<Preferences> preferencesProvider;

  private Provider<Application> provideApplicationProvider;

  private Provider<NetworkUtils> networkUtilsProvider;

  private Provider<FzBoxApi> fzBoxApiProvider;

  private Provider<SafeZoneMonitoringService> safeZoneMonitoringServiceProvider;

  private Provider<AnalyticsAdapter> provideFirebaseAnalyticsProvider;

  private Provider<EventLogger> eventLoggerProvider;

  private Provider<MdmApi> mdmApiProvider;

  /**
   * Unscoped module provider that builds a device model persister on every get() from the cached
   * preferences.
   */
  private Provider<Persister<DeviceModel>> provideDeviceModelPersisterProvider;

  /**
   * Unscoped and has no dependencies, so the session module decides what each get() returns.
   */
  private Provider<VpnMonitoringService> provideVpnMonitoringServiceProvider;

  /**
   * DoubleCheck-scoped, so every screen, service and view model that depends on it shares one
   * repository instance.
   */
  private Provider<DeviceRepository> deviceRepositoryProvider;

  private Provider<ScreenReceiver> screenReceiverProvider;

  private Provider<DevicePolicyManager> provideDevicePolicyManagerProvider;

  private Provider<PermissionsUtils> permissionsUtilsProvider;

  private Provider<ResourceProvider> provideResourceProvider;

  private Provider<BatteryOptimisationUtils> batteryOptimisationUtilsProvider;

  /**
   * Unscoped: each consumer building through this provider, such as the app blocking service or
   * the view models, gets its own permissions service.
   */
  private Provider<PermissionsService> permissionsServiceProvider;

  private Provider<PrivilegedAppsUtils> privilegedAppsUtilsProvider;

  private Provider<AppBlockingUtils> appBlockingUtilsProvider;

  private Provider<AppBlockingService> appBlockingServiceProvider;

  private Provider<DeviceFeatureBlockingService> deviceFeatureBlockingServiceProvider;

  private Provider<WalledGardenHeartbeatService> walledGardenHeartbeatServiceProvider;

  /**
   * The interceptor, the client that uses it, Picasso and the image loader are each cached with
   * SingleCheck, so the chain is built once on the first image loader request.
   */
  private Provider<LogInterceptor> provideNetworkLogInterceptor$app_prodBranetroReleaseProvider;

  private Provider<OkHttpClient> provideNoAuthHttpClient$app_prodBranetroReleaseProvider;

  private Provider<Picasso> providePicasso$app_prodBranetroReleaseProvider;

  private Provider<ImageLoader> provideImageLoaderProvider;

  /**
   * View-model providers are left unscoped so each get() yields a fresh view model; the
   * ViewModelFactory wrappers receive these providers, not instances.
   */
  private Provider<ChangeControlViewModel> changeControlViewModelProvider;

  private Provider<LocationRepository> locationRepositoryProvider;

  private Provider<SharedParentRepository> sharedParentRepositoryProvider;

  private Provider<MemberEditFragmentViewModel> memberEditFragmentViewModelProvider;

  private Provider<BlockAllAppsViewModel> blockAllAppsViewModelProvider;

  private Provider<ReferralViewModel> referralViewModelProvider;

  private Provider<MainActivityDeviceViewModel> mainActivityDeviceViewModelProvider;

  private Provider<DeviceManager> deviceManagerProvider;

  private Provider<StringSupplier> stringSupplierProvider;

  private Provider<DeviceDetailViewModel> deviceDetailViewModelProvider;

  private Provider<DeviceListViewModel> deviceListViewModelProvider;

  private Provider<DeviceEditRepository> deviceEditRepositoryProvider;

  private Provider<DeviceEditViewModel> deviceEditViewModelProvider;

  private Provider<DeviceEditOwnerViewModel> deviceEditOwnerViewModelProvider;

  private Provider<DeviceEditTypeViewModel> deviceEditTypeViewModelProvider;

  private Provider<TodoItemManager> provideTodoItemManagerProvider;

  private Provider<TodoDetailViewModel> todoDetailViewModelProvider;

  private Provider<DeviceDiagnosticsViewModel> deviceDiagnosticsViewModelProvider;

  private Provider<PermissionsViewModel> permissionsViewModelProvider;

  /**
   * Private so instances come only from Builder.build, which guarantees none of the four modules
   * is null.
   */
  private DaggerGlobalComponent(ApplicationModule applicationModuleParam,
      UtilitiesModule utilitiesModuleParam, ThirdPartyModule thirdPartyModuleParam,
      SessionModule sessionModuleParam) {
    this.utilitiesModule = utilitiesModuleParam;
    this.thirdPartyModule = thirdPartyModuleParam;
    this.applicationModule = applicationModuleParam;
    this.sessionModule = sessionModuleParam;
    // Must run after the module fields are set and before any inject call, because every Provider
    // field is null until initialize assigns it.
    initialize(applicationModuleParam, utilitiesModuleParam, thirdPartyModuleParam,
        sessionModuleParam);

  }

  /**
   * Returns a fresh builder; the application module must be set on it before build() or build
   * throws.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builds a new installed-apps provider on every call from the context and logger modules, with
   * no caching.
   */
  private InstalledAppsProvider getInstalledAppsProvider() {
    return new InstalledAppsProvider(ApplicationModule_ProvideContextFactory.provideContext(applicationModule), UtilitiesModule_ProvideLoggerFactory.provideLogger(utilitiesModule));
  }

  /**
   * Creates a fresh reporting service per call; the repository, device info and MDM API arguments
   * are the shared cached ones, while the event bus and logger come straight from their modules.
   * App and MessagingService therefore each hold a separate reporting service.
   */
  private InstalledAppsReportingService getInstalledAppsReportingService() {
    return new InstalledAppsReportingService(deviceRepositoryProvider.get(), ThirdPartyModule_ProvideDefaultEventBusFactory.provideDefaultEventBus(thirdPartyModule), UtilitiesModule_ProvideLoggerFactory.provideLogger(utilitiesModule), deviceInfoProvider.get(), mdmApiProvider.get(), getInstalledAppsProvider());
  }

  /**
   * New observer per call, wired to the cached network utilities plus module-supplied event bus
   * and logger.
   */
  private ConnectivityObserver getConnectivityObserver() {
    return new ConnectivityObserver(networkUtilsProvider.get(), ThirdPartyModule_ProvideDefaultEventBusFactory.provideDefaultEventBus(thirdPartyModule), UtilitiesModule_ProvideLoggerFactory.provideLogger(utilitiesModule));
  }

  /**
   * Builds a new permissions service per call rather than using permissionsServiceProvider, so
   * App, each activity and every view model holding one get distinct instances over the same
   * cached dependencies.
   */
  private PermissionsService getPermissionsService() {
    return new PermissionsService(permissionsUtilsProvider.get(), provideResourceProvider.get(), deviceRepositoryProvider.get(), batteryOptimisationUtilsProvider.get(), preferencesProvider.get(), UtilitiesModule_ProvideLoggerFactory.provideLogger(utilitiesModule));
  }

  /**
   * Calls the session module directly with the shared parent repository; whether the same manager
   * comes back each time depends on the module.
   */
  private TodoItemManager getTodoItemManager() {
    return SessionModule_ProvideTodoItemManagerFactory.provideTodoItemManager(sessionModule, parentRepositoryProvider.get());
  }

  /**
   * Wraps the provider, not a built view model, so the factory can create a new view model each
   * time it is asked.
   */
  private ViewModelFactory<ChangeControlViewModel> getViewModelFactoryOfChangeControlViewModel() {
    return new ViewModelFactory<ChangeControlViewModel>(changeControlViewModelProvider);
  }

  private ViewModelFactory<MemberEditFragmentViewModel> getViewModelFactoryOfMemberEditFragmentViewModel(
      ) {
    return new ViewModelFactory<MemberEditFragmentViewModel>(memberEditFragmentViewModelProvider);
  }

  private ViewModelFactory<BlockAllAppsViewModel> getViewModelFactoryOfBlockAllAppsViewModel() {
    return new ViewModelFactory<BlockAllAppsViewModel>(blockAllAppsViewModelProvider);
  }

  /**
   * Assigns every Provider field in dependency order: each factory create call captures the
   * current value of the provider fields it is passed, so a field used as an argument must already
   * be assigned. Moving, for example, the crypto persister factory below the zone persister line
   * would hand a null provider to the zone persister factory and fail on first use. Nothing is
   * built here; objects are created lazily on the first get().
   */
  private void initialize(final ApplicationModule applicationModuleParam,
      final UtilitiesModule utilitiesModuleParam, final ThirdPartyModule thirdPartyModuleParam,
      final SessionModule sessionModuleParam) {
    // First line because context is passed to most later factories.
    this.provideContextProvider = ApplicationModule_ProvideContextFactory.create(applicationModuleParam);
    // Gson is built with a fresh Time factory as an argument, so its time-handling dependency is a
    // new Time each time the factory runs, but SingleCheck normally runs it only once.
    this.provideGsonProvider = SingleCheck.provider(ThirdPartyModule_ProvideGsonFactory.create(thirdPartyModuleParam, Time_Factory.create()));
    this.provideDefaultEventBusProvider = ThirdPartyModule_ProvideDefaultEventBusFactory.create(thirdPartyModuleParam);
    // DoubleCheck guarantees a single instance even under concurrent first access, unlike
    // SingleCheck, which can build more than one if two threads race on the first get().
    this.cryptoStorageProvider = DoubleCheck.provider(CryptoStorage_Factory.create(provideContextProvider));
    // SingleCheck: after the first get() the cached instance is returned, but concurrent first
    // calls may each build one.
    this.cryptographyProvider = SingleCheck.provider(Cryptography_Factory.create(provideContextProvider));
    // Combines the three prior crypto-related providers; all three must be assigned above before
    // this line.
    this.cryptoFilePersisterFactoryProvider = DoubleCheck.provider(CryptoFilePersisterFactory_Factory.create(provideGsonProvider, cryptoStorageProvider, cryptographyProvider));
    this.zoneManagerPersisterProvider = ZoneManagerPersister_Factory.create(cryptoFilePersisterFactoryProvider);
    this.provideLoggerProvider = UtilitiesModule_ProvideLoggerFactory.create(utilitiesModuleParam);
    this.deviceInfoProvider = SingleCheck.provider(DeviceInfo_Factory.create(provideContextProvider, provideLoggerProvider));
    // Parent repository depends on the unscoped zone persister provider, so it receives a new zone
    // persister when it is built, and being DoubleCheck-scoped it is built once.
    this.parentRepositoryProvider = DoubleCheck.provider(ParentRepository_Factory.create(provideContextProvider, provideGsonProvider, provideDefaultEventBusProvider, zoneManagerPersisterProvider, deviceInfoProvider));
    this.preferencesProvider = SingleCheck.provider(Preferences_Factory.create(provideContextProvider, provideGsonProvider));
    this.provideApplicationProvider = ApplicationModule_ProvideApplicationFactory.create(applicationModuleParam);
    this.networkUtilsProvider = SingleCheck.provider(NetworkUtils_Factory.create(provideApplicationProvider));
    // Depends on preferences and network utilities, both assigned on the lines above.
    this.fzBoxApiProvider = SingleCheck.provider(FzBoxApi_Factory.create(preferencesProvider, networkUtilsProvider, provideLoggerProvider));
    // Shared by the device repository, the heartbeat service and getSafeZoneMonitoringService, all
    // of which see the one cached instance.
    this.safeZoneMonitoringServiceProvider = DoubleCheck.provider(SafeZoneMonitoringService_Factory.create(networkUtilsProvider, preferencesProvider, fzBoxApiProvider, provideDefaultEventBusProvider, provideLoggerProvider));
    this.provideFirebaseAnalyticsProvider = DoubleCheck.provider(ThirdPartyModule_ProvideFirebaseAnalyticsFactory.create(thirdPartyModuleParam, provideContextProvider));
    this.eventLoggerProvider = SingleCheck.provider(EventLogger_Factory.create(provideFirebaseAnalyticsProvider));
    this.mdmApiProvider = SingleCheck.provider(MdmApi_Factory.create(provideContextProvider, provideGsonProvider));
    // Persister provider is built from preferences, so preferencesProvider must already be set.
    this.provideDeviceModelPersisterProvider = SessionModule_ProvideDeviceModelPersisterFactory.create(sessionModuleParam, preferencesProvider);
    // No dependencies, so its position only has to precede the device repository and app blocking
    // providers that use it.
    this.provideVpnMonitoringServiceProvider = SessionModule_ProvideVpnMonitoringServiceFactory.create(sessionModuleParam);
    // Takes twelve providers; on its first get() the DoubleCheck runs the factory, which pulls
    // each dependency, so the first injection that touches the device repository also builds
    // preferences, safe zone monitoring, the event logger and MDM API if they are not yet cached.
    this.deviceRepositoryProvider = DoubleCheck.provider(DeviceRepository_Factory.create(preferencesProvider, provideContextProvider, provideGsonProvider, safeZoneMonitoringServiceProvider, eventLoggerProvider, mdmApiProvider, provideLoggerProvider, provideDefaultEventBusProvider, networkUtilsProvider, deviceInfoProvider, provideDeviceModelPersisterProvider, provideVpnMonitoringServiceProvider));
    this.screenReceiverProvider = DoubleCheck.provider(ScreenReceiver_Factory.create(provideLoggerProvider, provideDefaultEventBusProvider));
    // Device policy manager is obtained through the Application provider, not through the context
    // provider.
    this.provideDevicePolicyManagerProvider = ApplicationModule_ProvideDevicePolicyManagerFactory.create(applicationModuleParam, provideApplicationProvider);
    this.permissionsUtilsProvider = SingleCheck.provider(PermissionsUtils_Factory.create(provideContextProvider, provideLoggerProvider, preferencesProvider, provideDevicePolicyManagerProvider));
    this.provideResourceProvider = SingleCheck.provider(SessionModule_ProvideResourceProviderFactory.create(sessionModuleParam, provideContextProvider));
    this.batteryOptimisationUtilsProvider = SingleCheck.provider(BatteryOptimisationUtils_Factory.create(provideContextProvider));
    // Must follow the device repository line because the permissions service factory captures
    // deviceRepositoryProvider.
    this.permissionsServiceProvider = PermissionsService_Factory.create(permissionsUtilsProvider, provideResourceProvider, deviceRepositoryProvider, batteryOptimisationUtilsProvider, preferencesProvider, provideLoggerProvider);
    this.privilegedAppsUtilsProvider = SingleCheck.provider(PrivilegedAppsUtils_Factory.create(provideContextProvider));
    this.appBlockingUtilsProvider = SingleCheck.provider(AppBlockingUtils_Factory.create(provideLoggerProvider, provideContextProvider));
    // App blocking service gets the unscoped permissionsServiceProvider, so it builds its own
    // permissions service when it is created, separate from those made by getPermissionsService.
    this.appBlockingServiceProvider = DoubleCheck.provider(AppBlockingService_Factory.create(mdmApiProvider, provideDefaultEventBusProvider, preferencesProvider, provideLoggerProvider, deviceRepositoryProvider, provideVpnMonitoringServiceProvider, permissionsServiceProvider, privilegedAppsUtilsProvider, appBlockingUtilsProvider, provideContextProvider));
    // Depends on appBlockingServiceProvider, so the app blocking line must stay above; both being
    // DoubleCheck means this service and App share the same blocking service.
    this.deviceFeatureBlockingServiceProvider = DoubleCheck.provider(DeviceFeatureBlockingService_Factory.create(provideContextProvider, preferencesProvider, provideDefaultEventBusProvider, provideLoggerProvider, provideDevicePolicyManagerProvider, deviceRepositoryProvider, appBlockingServiceProvider));
    // Heartbeat service shares the cached box API, repository and safe zone monitor with the rest
    // of the graph.
    this.walledGardenHeartbeatServiceProvider = DoubleCheck.provider(WalledGardenHeartbeatService_Factory.create(fzBoxApiProvider, provideDefaultEventBusProvider, deviceRepositoryProvider, safeZoneMonitoringServiceProvider, provideLoggerProvider));
    this.provideNetworkLogInterceptor$app_prodBranetroReleaseProvider = SingleCheck.provider(ThirdPartyModule_ProvideNetworkLogInterceptor$app_prodBranetroReleaseFactory.create(thirdPartyModuleParam, provideLoggerProvider));
    // The no-auth client captures the interceptor provider assigned on the previous line.
    this.provideNoAuthHttpClient$app_prodBranetroReleaseProvider = SingleCheck.provider(ThirdPartyModule_ProvideNoAuthHttpClient$app_prodBranetroReleaseFactory.create(thirdPartyModuleParam, provideNetworkLogInterceptor$app_prodBranetroReleaseProvider));
    // Picasso is built from the Application provider and the no-auth client, so image loading uses
    // that client.
    this.providePicasso$app_prodBranetroReleaseProvider = SingleCheck.provider(ThirdPartyModule_ProvidePicasso$app_prodBranetroReleaseFactory.create(thirdPartyModuleParam, provideApplicationProvider, provideNoAuthHttpClient$app_prodBranetroReleaseProvider));
    this.provideImageLoaderProvider = SingleCheck.provider(ThirdPartyModule_ProvideImageLoaderFactory.create(thirdPartyModuleParam, providePicasso$app_prodBranetroReleaseProvider));
    // Each change-control view model gets the one shared parent repository.
    this.changeControlViewModelProvider = ChangeControlViewModel_Factory.create(parentRepositoryProvider);
    this.locationRepositoryProvider = DoubleCheck.provider(LocationRepository_Factory.create(networkUtilsProvider, preferencesProvider, provideLoggerProvider, provideGsonProvider));
    // Wraps the shared parent repository; cached with SingleCheck.
    this.sharedParentRepositoryProvider = SingleCheck.provider(SharedParentRepository_Factory.create(parentRepositoryProvider));
    // Member edit view model needs both the parent repository and its shared wrapper, so both
    // lines above must come first.
    this.memberEditFragmentViewModelProvider = MemberEditFragmentViewModel_Factory.create(provideContextProvider, parentRepositoryProvider, sharedParentRepositoryProvider);
    this.blockAllAppsViewModelProvider = BlockAllAppsViewModel_Factory.create(appBlockingServiceProvider, privilegedAppsUtilsProvider);
    this.referralViewModelProvider = ReferralViewModel_Factory.create(parentRepositoryProvider);
    this.mainActivityDeviceViewModelProvider = MainActivityDeviceViewModel_Factory.create(deviceRepositoryProvider, preferencesProvider, provideDefaultEventBusProvider, permissionsServiceProvider);
    // Device manager is scoped once per component; device list, detail and edit view models all
    // share it.
    this.deviceManagerProvider = DoubleCheck.provider(DeviceManager_Factory.create(parentRepositoryProvider));
    this.stringSupplierProvider = DoubleCheck.provider(StringSupplier_Factory.create(provideContextProvider));
    this.deviceDetailViewModelProvider = DeviceDetailViewModel_Factory.create(deviceManagerProvider, stringSupplierProvider, eventLoggerProvider);
    this.deviceListViewModelProvider = DeviceListViewModel_Factory.create(deviceManagerProvider, parentRepositoryProvider, stringSupplierProvider);
    // Edit repository is cached, so the edit, owner and type view models built for one device edit
    // flow see the same repository.
    this.deviceEditRepositoryProvider = DoubleCheck.provider(DeviceEditRepository_Factory.create(parentRepositoryProvider, deviceManagerProvider));
    this.deviceEditViewModelProvider = DeviceEditViewModel_Factory.create(eventLoggerProvider, deviceEditRepositoryProvider, stringSupplierProvider);
    this.deviceEditOwnerViewModelProvider = DeviceEditOwnerViewModel_Factory.create(eventLoggerProvider, deviceEditRepositoryProvider);
    this.deviceEditTypeViewModelProvider = DeviceEditTypeViewModel_Factory.create(eventLoggerProvider, deviceEditRepositoryProvider);
    this.provideTodoItemManagerProvider = SessionModule_ProvideTodoItemManagerFactory.create(sessionModuleParam, parentRepositoryProvider);
    this.todoDetailViewModelProvider = TodoDetailViewModel_Factory.create(parentRepositoryProvider, provideTodoItemManagerProvider, provideResourceProvider);
    this.deviceDiagnosticsViewModelProvider = DeviceDiagnosticsViewModel_Factory.create(deviceInfoProvider, deviceRepositoryProvider, provideResourceProvider);
    this.permissionsViewModelProvider = PermissionsViewModel_Factory.create(permissionsServiceProvider);
  }

  /**
   * Public inject overloads only delegate to the private injectX methods, which perform the field
   * assignments.
   */
  @Override
  public void inject(App app) {
    injectApp(app);
  }

  @Override
  public void inject(BaseActivity activity) {
    injectBaseActivity(activity);
  }

  @Override
  public void inject(BaseFragment fragment) {
    injectBaseFragment(fragment);
  }

  @Override
  public void inject(MainActivityDevice activity) {
    injectMainActivityDevice(activity);
  }

  @Override
  public void inject(ChangeControlFragment fragment) {
    injectChangeControlFragment(fragment);
  }

  @Override
  public void inject(MessagingService service) {
    injectMessagingService(service);
  }

  @Override
  public void inject(StickyService service) {
    injectStickyService(service);
  }

  @Override
  public void inject(WindowChangeAccessibilityService service) {
    injectWindowChangeAccessibilityService(service);
  }

  @Override
  public void inject(NotificationActionReceiver service) {
    injectNotificationActionReceiver(service);
  }

  @Override
  public void inject(LocationMonitoringService service) {
    injectLocationMonitoringService(service);
  }

  @Override
  public void inject(AssignDeviceFragment fragment) {
    injectAssignDeviceFragment(fragment);
  }

  @Override
  public void inject(CreateGuestFragment fragment) {
    injectCreateGuestFragment(fragment);
  }

  @Override
  public void inject(Billing billing) {
    injectBilling(billing);
  }

  @Override
  public void inject(BiometricAuth biometricAuth) {
    injectBiometricAuth(biometricAuth);
  }

  @Override
  public void inject(MemberEditFragment fragment) {
    injectMemberEditFragment(fragment);
  }

  @Override
  public void inject(BlockAllAppsActivity activity) {
    injectBlockAllAppsActivity(activity);
  }

  @Override
  public void inject(BiometricAuthActivity biometricAuthActivity) {
    injectBiometricAuthActivity(biometricAuthActivity);
  }

  @Override
  public void inject(AddChildDetailsFragment fragment) {
    injectAddChildDetailsFragment(fragment);
  }

  /**
   * Returns the single cached monitor, the same instance injected into App and used by the device
   * repository.
   */
  @Override
  public SafeZoneMonitoringService getSafeZoneMonitoringService() {
    return safeZoneMonitoringServiceProvider.get();
  }

  /**
   * Despite the method name, this wraps the main-activity-device view model provider; each call
   * returns a new factory.
   */
  @Override
  public ViewModelFactory<MainActivityDeviceViewModel> getWelcomeViewModelFactory() {
    return new ViewModelFactory<MainActivityDeviceViewModel>(mainActivityDeviceViewModelProvider);
  }

  @Override
  public ViewModelFactory<DeviceDetailViewModel> getDeviceDetailViewModelFactory() {
    return new ViewModelFactory<DeviceDetailViewModel>(deviceDetailViewModelProvider);
  }

  @Override
  public ViewModelFactory<DeviceListViewModel> getDeviceListViewModelFactory() {
    return new ViewModelFactory<DeviceListViewModel>(deviceListViewModelProvider);
  }

  @Override
  public ViewModelFactory<DeviceEditViewModel> getDeviceEditViewModelFactory() {
    return new ViewModelFactory<DeviceEditViewModel>(deviceEditViewModelProvider);
  }

  @Override
  public ViewModelFactory<DeviceEditOwnerViewModel> getDeviceEditOwnerViewModelFactory() {
    return new ViewModelFactory<DeviceEditOwnerViewModel>(deviceEditOwnerViewModelProvider);
  }

  @Override
  public ViewModelFactory<DeviceEditTypeViewModel> getDeviceEditTypeViewModelFactory() {
    return new ViewModelFactory<DeviceEditTypeViewModel>(deviceEditTypeViewModelProvider);
  }

  @Override
  public ViewModelFactory<TodoDetailViewModel> getTodoDetailViewModelFactory() {
    return new ViewModelFactory<TodoDetailViewModel>(todoDetailViewModelProvider);
  }

  /**
   * Builds a new notification channels object on each call from the module's context.
   */
  @Override
  public FzNotificationChannels getFzNotificationChannels() {
    return new FzNotificationChannels(ApplicationModule_ProvideContextFactory.provideContext(applicationModule));
  }

  @Override
  public ViewModelFactory<DeviceDiagnosticsViewModel> getDeviceDiagnosticsViewModel() {
    return new ViewModelFactory<DeviceDiagnosticsViewModel>(deviceDiagnosticsViewModelProvider);
  }

  @Override
  public ViewModelFactory<PermissionsViewModel> getPermissionsViewModel() {
    return new ViewModelFactory<PermissionsViewModel>(permissionsViewModelProvider);
  }

  /**
   * Sets App fields in this order; the first get() on the repositories, blocking services or
   * heartbeat service builds their whole dependency chains here, so App's injection normally
   * creates most cached objects. The reporting service, connectivity observer and permissions
   * service are fresh instances made for App alone.
   */
  private App injectApp(App instance) {
    // Logger comes straight from the module, not from provideLoggerProvider, so any caching of the
    // logger is up to the module.
    App_MembersInjector.injectLog(instance, UtilitiesModule_ProvideLoggerFactory.provideLogger(utilitiesModule));
    App_MembersInjector.injectGson(instance, provideGsonProvider.get());
    App_MembersInjector.injectParentRepository(instance, parentRepositoryProvider.get());
    // Triggers the device repository's DoubleCheck; later injections reuse this instance.
    App_MembersInjector.injectDeviceRepository(instance, deviceRepositoryProvider.get());
    App_MembersInjector.injectPreferences(instance, preferencesProvider.get());
    App_MembersInjector.injectScreenReceiver(instance, screenReceiverProvider.get());
    App_MembersInjector.injectDeviceInfo(instance, deviceInfoProvider.get());
    App_MembersInjector.injectInstalledAppsReportingService(instance, getInstalledAppsReportingService());
    // Getting the feature blocking service first also builds the app blocking service it depends
    // on, so the next line returns that cached instance.
    App_MembersInjector.injectDeviceFeatureBlockingService(instance, deviceFeatureBlockingServiceProvider.get());
    App_MembersInjector.injectAppBlockingService(instance, appBlockingServiceProvider.get());
    App_MembersInjector.injectConnectivityObserver(instance, getConnectivityObserver());
    App_MembersInjector.injectWalledGardenHeartbeatService(instance, walledGardenHeartbeatServiceProvider.get());
    App_MembersInjector.injectSafeZoneMonitoringService(instance, safeZoneMonitoringServiceProvider.get());
    // A new permissions service just for App, not shared with activities.
    App_MembersInjector.injectPermissionsService(instance, getPermissionsService());
    return instance;
  }

  /**
   * Field set used by every BaseActivity target; MainActivityDevice and BlockAllAppsActivity
   * repeat these same calls, so a change here has to be mirrored in both.
   */
  private BaseActivity injectBaseActivity(BaseActivity instance) {
    BaseActivity_MembersInjector.injectNetworkUtils(instance, networkUtilsProvider.get());
    BaseActivity_MembersInjector.injectDeviceInfo(instance, deviceInfoProvider.get());
    BaseActivity_MembersInjector.injectLog(instance, UtilitiesModule_ProvideLoggerFactory.provideLogger(utilitiesModule));
    BaseActivity_MembersInjector.injectParentRepository(instance, parentRepositoryProvider.get());
    BaseActivity_MembersInjector.injectTodoItemManager(instance, getTodoItemManager());
    BaseActivity_MembersInjector.injectDeviceRepository(instance, deviceRepositoryProvider.get());
    BaseActivity_MembersInjector.injectPreferences(instance, preferencesProvider.get());
    BaseActivity_MembersInjector.injectGson(instance, provideGsonProvider.get());
    BaseActivity_MembersInjector.injectEventbus(instance, ThirdPartyModule_ProvideDefaultEventBusFactory.provideDefaultEventBus(thirdPartyModule));
    BaseActivity_MembersInjector.injectEventLogger(instance, eventLoggerProvider.get());
    // Each activity gets its own new AppConfig rather than a shared one.
    BaseActivity_MembersInjector.injectConfig(instance, new AppConfig());
    BaseActivity_MembersInjector.injectPermissionsService(instance, getPermissionsService());
    return instance;
  }

  /**
   * Shared BaseFragment field set; MemberEditFragment and AddChildDetailsFragment repeat it line
   * for line, so edits here must be copied there.
   */
  private BaseFragment injectBaseFragment(BaseFragment instance) {
    BaseFragment_MembersInjector.injectNetworkUtils(instance, networkUtilsProvider.get());
    BaseFragment_MembersInjector.injectDeviceInfo(instance, deviceInfoProvider.get());
    BaseFragment_MembersInjector.injectLog(instance, UtilitiesModule_ProvideLoggerFactory.provideLogger(utilitiesModule));
    BaseFragment_MembersInjector.injectTodoItemManager(instance, getTodoItemManager());
    BaseFragment_MembersInjector.injectParentRepository(instance, parentRepositoryProvider.get());
    BaseFragment_MembersInjector.injectDeviceRepository(instance, deviceRepositoryProvider.get());
    BaseFragment_MembersInjector.injectPreferences(instance, preferencesProvider.get());
    BaseFragment_MembersInjector.injectEventBus(instance, ThirdPartyModule_ProvideDefaultEventBusFactory.provideDefaultEventBus(thirdPartyModule));
    // Each fragment gets a fresh Time, unlike Gson, which was built around its own Time once.
    BaseFragment_MembersInjector.injectTime(instance, new Time());
    BaseFragment_MembersInjector.injectGson(instance, provideGsonProvider.get());
    // Requesting the image loader the first time builds the interceptor, client, Picasso and
    // loader chain in turn.
    BaseFragment_MembersInjector.injectImageLoader(instance, provideImageLoaderProvider.get());
    BaseFragment_MembersInjector.injectEventLogger(instance, eventLoggerProvider.get());
    BaseFragment_MembersInjector.injectConfig(instance, new AppConfig());
    return instance;
  }

  /**
   * Same fields as injectBaseActivity, applied directly because this target is a BaseActivity
   * subtype with no extra fields of its own.
   */
  private MainActivityDevice injectMainActivityDevice(MainActivityDevice instance) {
    BaseActivity_MembersInjector.injectNetworkUtils(instance, networkUtilsProvider.get());
    BaseActivity_MembersInjector.injectDeviceInfo(instance, deviceInfoProvider.get());
    BaseActivity_MembersInjector.injectLog(instance, UtilitiesModule_ProvideLoggerFactory.provideLogger(utilitiesModule));
    BaseActivity_MembersInjector.injectParentRepository(instance, parentRepositoryProvider.get());
    BaseActivity_MembersInjector.injectTodoItemManager(instance, getTodoItemManager());
    BaseActivity_MembersInjector.injectDeviceRepository(instance, deviceRepositoryProvider.get());
    BaseActivity_MembersInjector.injectPreferences(instance, preferencesProvider.get());
    BaseActivity_MembersInjector.injectGson(instance, provideGsonProvider.get());
    BaseActivity_MembersInjector.injectEventbus(instance, ThirdPartyModule_ProvideDefaultEventBusFactory.provideDefaultEventBus(thirdPartyModule));
    BaseActivity_MembersInjector.injectEventLogger(instance, eventLoggerProvider.get());
    BaseActivity_MembersInjector.injectConfig(instance, new AppConfig());
    BaseActivity_MembersInjector.injectPermissionsService(instance, getPermissionsService());
    return instance;
  }

  /**
   * Injects only the view-model factory; no BaseFragment fields are set for this fragment.
   */
  private ChangeControlFragment injectChangeControlFragment(ChangeControlFragment instance) {
    ChangeControlFragment_MembersInjector.injectFactory(instance, getViewModelFactoryOfChangeControlViewModel());
    return instance;
  }

  private MessagingService injectMessagingService(MessagingService instance) {
    MessagingService_MembersInjector.injectGson(instance, provideGsonProvider.get());
    MessagingService_MembersInjector.injectParentRepository(instance, parentRepositoryProvider.get());
    MessagingService_MembersInjector.injectTodoItemManager(instance, getTodoItemManager());
    MessagingService_MembersInjector.injectDeviceRepository(instance, deviceRepositoryProvider.get());
    MessagingService_MembersInjector.injectLogger(instance, UtilitiesModule_ProvideLoggerFactory.provideLogger(utilitiesModule));
    MessagingService_MembersInjector.injectPreferences(instance, preferencesProvider.get());
    MessagingService_MembersInjector.injectEventBus(instance, ThirdPartyModule_ProvideDefaultEventBusFactory.provideDefaultEventBus(thirdPartyModule));
    // A separate reporting service from the one given to App, though both use the same cached
    // repository and MDM API.
    MessagingService_MembersInjector.injectInstalledAppsReportingService(instance, getInstalledAppsReportingService());
    MessagingService_MembersInjector.injectMdmApi(instance, mdmApiProvider.get());
    return instance;
  }

  /**
   * Sticky service receives only a logger and the shared device repository.
   */
  private StickyService injectStickyService(StickyService instance) {
    StickyService_MembersInjector.injectLogger(instance, UtilitiesModule_ProvideLoggerFactory.provideLogger(utilitiesModule));
    StickyService_MembersInjector.injectRepository(instance, deviceRepositoryProvider.get());
    return instance;
  }

  /**
   * Only the event bus is injected into the accessibility service.
   */
  private WindowChangeAccessibilityService injectWindowChangeAccessibilityService(
      WindowChangeAccessibilityService instance) {
    WindowChangeAccessibilityService_MembersInjector.injectEventBus(instance, ThirdPartyModule_ProvideDefaultEventBusFactory.provideDefaultEventBus(thirdPartyModule));
    return instance;
  }

  private NotificationActionReceiver injectNotificationActionReceiver(
      NotificationActionReceiver instance) {
    NotificationActionReceiver_MembersInjector.injectGson(instance, provideGsonProvider.get());
    NotificationActionReceiver_MembersInjector.injectTodoItemManager(instance, getTodoItemManager());
    NotificationActionReceiver_MembersInjector.injectDeviceRepository(instance, deviceRepositoryProvider.get());
    return instance;
  }

  /**
   * Location service receives the cached network utilities and the one scoped location repository.
   */
  private LocationMonitoringService injectLocationMonitoringService(
      LocationMonitoringService instance) {
    LocationMonitoringService_MembersInjector.injectNetworkUtils(instance, networkUtilsProvider.get());
    LocationMonitoringService_MembersInjector.injectLocationRepository(instance, locationRepositoryProvider.get());
    return instance;
  }

  private AssignDeviceFragment injectAssignDeviceFragment(AssignDeviceFragment instance) {
    AssignDeviceFragment_MembersInjector.injectParentRepository(instance, parentRepositoryProvider.get());
    return instance;
  }

  private CreateGuestFragment injectCreateGuestFragment(CreateGuestFragment instance) {
    CreateGuestFragment_MembersInjector.injectParentRepository(instance, parentRepositoryProvider.get());
    return instance;
  }

  /**
   * Billing gets the shared parent repository under its repository field.
   */
  private Billing injectBilling(Billing instance) {
    Billing_MembersInjector.injectRepository(instance, parentRepositoryProvider.get());
    return instance;
  }

  private BiometricAuth injectBiometricAuth(BiometricAuth instance) {
    BiometricAuth_MembersInjector.injectPreferences(instance, preferencesProvider.get());
    return instance;
  }

  /**
   * Applies the full BaseFragment field set, then the member-edit view-model factory last.
   */
  private MemberEditFragment injectMemberEditFragment(MemberEditFragment instance) {
    BaseFragment_MembersInjector.injectNetworkUtils(instance, networkUtilsProvider.get());
    BaseFragment_MembersInjector.injectDeviceInfo(instance, deviceInfoProvider.get());
    BaseFragment_MembersInjector.injectLog(instance, UtilitiesModule_ProvideLoggerFactory.provideLogger(utilitiesModule));
    BaseFragment_MembersInjector.injectTodoItemManager(instance, getTodoItemManager());
    BaseFragment_MembersInjector.injectParentRepository(instance, parentRepositoryProvider.get());
    BaseFragment_MembersInjector.injectDeviceRepository(instance, deviceRepositoryProvider.get());
    BaseFragment_MembersInjector.injectPreferences(instance, preferencesProvider.get());
    BaseFragment_MembersInjector.injectEventBus(instance, ThirdPartyModule_ProvideDefaultEventBusFactory.provideDefaultEventBus(thirdPartyModule));
    BaseFragment_MembersInjector.injectTime(instance, new Time());
    BaseFragment_MembersInjector.injectGson(instance, provideGsonProvider.get());
    BaseFragment_MembersInjector.injectImageLoader(instance, provideImageLoaderProvider.get());
    BaseFragment_MembersInjector.injectEventLogger(instance, eventLoggerProvider.get());
    BaseFragment_MembersInjector.injectConfig(instance, new AppConfig());
    // Factory wraps the unscoped provider, so each view model it creates gets the shared parent
    // repositories.
    MemberEditFragment_MembersInjector.injectFactory(instance, getViewModelFactoryOfMemberEditFragmentViewModel());
    return instance;
  }

  /**
   * BaseActivity fields first, then a factory for block-all-apps view models backed by the shared
   * blocking service.
   */
  private BlockAllAppsActivity injectBlockAllAppsActivity(BlockAllAppsActivity instance) {
    BaseActivity_MembersInjector.injectNetworkUtils(instance, networkUtilsProvider.get());
    BaseActivity_MembersInjector.injectDeviceInfo(instance, deviceInfoProvider.get());
    BaseActivity_MembersInjector.injectLog(instance, UtilitiesModule_ProvideLoggerFactory.provideLogger(utilitiesModule));
    BaseActivity_MembersInjector.injectParentRepository(instance, parentRepositoryProvider.get());
    BaseActivity_MembersInjector.injectTodoItemManager(instance, getTodoItemManager());
    BaseActivity_MembersInjector.injectDeviceRepository(instance, deviceRepositoryProvider.get());
    BaseActivity_MembersInjector.injectPreferences(instance, preferencesProvider.get());
    BaseActivity_MembersInjector.injectGson(instance, provideGsonProvider.get());
    BaseActivity_MembersInjector.injectEventbus(instance, ThirdPartyModule_ProvideDefaultEventBusFactory.provideDefaultEventBus(thirdPartyModule));
    BaseActivity_MembersInjector.injectEventLogger(instance, eventLoggerProvider.get());
    BaseActivity_MembersInjector.injectConfig(instance, new AppConfig());
    BaseActivity_MembersInjector.injectPermissionsService(instance, getPermissionsService());
    // Added after the base fields; a new factory per injection.
    BlockAllAppsActivity_MembersInjector.injectFactory(instance, getViewModelFactoryOfBlockAllAppsViewModel());
    return instance;
  }

  /**
   * Biometric activity gets the parent repository, device info and preferences without the
   * BaseActivity set.
   */
  private BiometricAuthActivity injectBiometricAuthActivity(BiometricAuthActivity instance) {
    BiometricAuthActivity_MembersInjector.injectRepository(instance, parentRepositoryProvider.get());
    BiometricAuthActivity_MembersInjector.injectDeviceInfo(instance, deviceInfoProvider.get());
    BiometricAuthActivity_MembersInjector.injectPreferences(instance, preferencesProvider.get());
    return instance;
  }

  /**
   * Base fragment fields plus a second parent repository field; both receive the same
   * DoubleCheck-cached instance.
   */
  private AddChildDetailsFragment injectAddChildDetailsFragment(AddChildDetailsFragment instance) {
    BaseFragment_MembersInjector.injectNetworkUtils(instance, networkUtilsProvider.get());
    BaseFragment_MembersInjector.injectDeviceInfo(instance, deviceInfoProvider.get());
    BaseFragment_MembersInjector.injectLog(instance, UtilitiesModule_ProvideLoggerFactory.provideLogger(utilitiesModule));
    BaseFragment_MembersInjector.injectTodoItemManager(instance, getTodoItemManager());
    BaseFragment_MembersInjector.injectParentRepository(instance, parentRepositoryProvider.get());
    BaseFragment_MembersInjector.injectDeviceRepository(instance, deviceRepositoryProvider.get());
    BaseFragment_MembersInjector.injectPreferences(instance, preferencesProvider.get());
    BaseFragment_MembersInjector.injectEventBus(instance, ThirdPartyModule_ProvideDefaultEventBusFactory.provideDefaultEventBus(thirdPartyModule));
    BaseFragment_MembersInjector.injectTime(instance, new Time());
    BaseFragment_MembersInjector.injectGson(instance, provideGsonProvider.get());
    BaseFragment_MembersInjector.injectImageLoader(instance, provideImageLoaderProvider.get());
    BaseFragment_MembersInjector.injectEventLogger(instance, eventLoggerProvider.get());
    BaseFragment_MembersInjector.injectConfig(instance, new AppConfig());
    // Same parent repository instance as injected through BaseFragment above.
    AddChildDetailsFragment_MembersInjector.injectRepository(instance, parentRepositoryProvider.get());
    return instance;
  }

  /**
   * Only the application module can be supplied; the other three module fields stay null until
   * build() fills them with default instances.
   */
  public static final class Builder {
    private UtilitiesModule utilitiesModule;

    private ThirdPartyModule thirdPartyModule;

    private SessionModule sessionModule;

    private ApplicationModule applicationModule;

    private Builder() {
    }

    public Builder applicationModule(ApplicationModule applicationModule) {
      // Rejects null at once with a NullPointerException instead of failing later in build().
      this.applicationModule = Preconditions.checkNotNull(applicationModule);
      return this;
    }

    /**
     * Validates the required module, defaults the optional ones, then constructs the component,
     * which runs initialize before returning.
     */
    public GlobalComponent build() {
      // Throws an IllegalStateException if applicationModule was never set, since context,
      // application and device policy manager come only from it.
      Preconditions.checkBuilderRequirement(applicationModule, ApplicationModule.class);
      // Utilities, third-party and session modules have no setter, so these defaults are always
      // used.
      if (utilitiesModule == null) {
        this.utilitiesModule = new UtilitiesModule();
      }
      if (thirdPartyModule == null) {
        this.thirdPartyModule = new ThirdPartyModule();
      }
      if (sessionModule == null) {
        this.sessionModule = new SessionModule();
      }
      // Argument order follows the constructor's parameters, which differs from the field
      // declaration order above.
      return new DaggerGlobalComponent(applicationModule, utilitiesModule, thirdPartyModule, sessionModule);
    }
  }
}
