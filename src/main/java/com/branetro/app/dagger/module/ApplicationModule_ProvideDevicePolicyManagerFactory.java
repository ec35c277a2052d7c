/*
 * Yields a DevicePolicyManager by first resolving the Application from its Provider and then
 * passing it to the module's provideDevicePolicyManager. The Application binding must therefore be
 * available before this one can work.
 */
package com.branetro.app.dagger.module;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ApplicationModule_ProvideDevicePolicyManagerFactory implements Provider<DevicePolicyManager> {
  private final ApplicationModule module;

  private final Provider<Application> appProvider;

  public ApplicationModule_ProvideDevicePolicyManagerFactory(ApplicationModule module, Provider<Application> appProvider) {
    this.module = module;
    this.appProvider = appProvider;
  }

  @Override
  public DevicePolicyManager get() {
    return provideDevicePolicyManager(module, appProvider.get());
  }

  public static ApplicationModule_ProvideDevicePolicyManagerFactory create(ApplicationModule module, Provider<Application> appProvider) {
    return new ApplicationModule_ProvideDevicePolicyManagerFactory(module, appProvider);
  }

  public static DevicePolicyManager provideDevicePolicyManager(ApplicationModule instance, Application app) {
    // A null manager from the module makes checkNotNull throw here, so callers of get() never
    // receive null.
    return Preconditions.checkNotNull(instance.provideDevicePolicyManager(app), "Cannot return null from a non-@Nullable @Provides method");
  }
}
