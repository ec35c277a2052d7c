/*
 * get() defers to SessionModule, which needs no dependencies here, and checkNotNull turns a null
 * service into an exception. The VpnMonitoringService type itself has only a private constructor,
 * reached through its companion get(), which keeps a single synchronized instance.
 */
package com.branetro.app.dagger.module;

import com.branetro.app.VpnMonitoringService;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SessionModule_ProvideVpnMonitoringServiceFactory implements Provider<VpnMonitoringService> {
  private final SessionModule module;

  public SessionModule_ProvideVpnMonitoringServiceFactory(SessionModule module) {
    this.module = module;
  }

  @Override
  public VpnMonitoringService get() {
    return provideVpnMonitoringService(module);
  }

  public static SessionModule_ProvideVpnMonitoringServiceFactory create(SessionModule module) {
    return new SessionModule_ProvideVpnMonitoringServiceFactory(module);
  }

  public static VpnMonitoringService provideVpnMonitoringService(SessionModule instance) {
    return Preconditions.checkNotNull(instance.provideVpnMonitoringService(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
