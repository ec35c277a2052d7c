/*
 * Supplies the Gson instance that ThirdPartyModule builds from a Time dependency. get() resolves
 * that Time on each call before invoking the module, and checkNotNull rejects a null result.
 */
package com.branetro.app.dagger.module;

import com.branetro.helper.Time;
import com.google.gson.Gson;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ThirdPartyModule_ProvideGsonFactory implements Provider<Gson> {
  private final ThirdPartyModule module;

  private final Provider<Time> timeProvider;

  public ThirdPartyModule_ProvideGsonFactory(ThirdPartyModule module, Provider<Time> timeProvider) {
    this.module = module;
    this.timeProvider = timeProvider;
  }

  @Override
  public Gson get() {
    // Each get() asks the module again, so nothing here guarantees the same Gson across calls.
    return provideGson(module, timeProvider.get());
  }

  public static ThirdPartyModule_ProvideGsonFactory create(ThirdPartyModule module, Provider<Time> timeProvider) {
    return new ThirdPartyModule_ProvideGsonFactory(module, timeProvider);
  }

  public static Gson provideGson(ThirdPartyModule instance, Time time) {
    return Preconditions.checkNotNull(instance.provideGson(time), "Cannot return null from a non-@Nullable @Provides method");
  }
}
