/*
 * Provides an EventBus from ThirdPartyModule and takes no inputs. get() calls the module every
 * time, and checkNotNull rejects a null. VpnMonitoringService, by contrast, uses
 * EventBus.getDefault() directly rather than an injected bus.
 */
package com.branetro.app.dagger.module;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import org.greenrobot.eventbus.EventBus;

public final class ThirdPartyModule_ProvideDefaultEventBusFactory implements Provider<EventBus> {
  private final ThirdPartyModule module;

  public ThirdPartyModule_ProvideDefaultEventBusFactory(ThirdPartyModule module) {
    this.module = module;
  }

  @Override
  public EventBus get() {
    return provideDefaultEventBus(module);
  }

  public static ThirdPartyModule_ProvideDefaultEventBusFactory create(ThirdPartyModule module) {
    return new ThirdPartyModule_ProvideDefaultEventBusFactory(module);
  }

  public static EventBus provideDefaultEventBus(ThirdPartyModule instance) {
    return Preconditions.checkNotNull(instance.provideDefaultEventBus(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
