/*
 * Hands out the Logger made by UtilitiesModule.provideLogger, which needs no other dependency.
 * get() and the static provideLogger both call the module each time and turn a null result into a
 * NullPointerException.
 */
package com.branetro.app.dagger.module;

import com.branetro.helper.logger.Logger;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class UtilitiesModule_ProvideLoggerFactory implements Provider<Logger> {
  private final UtilitiesModule module;

  public UtilitiesModule_ProvideLoggerFactory(UtilitiesModule module) {
    this.module = module;
  }

  @Override
  public Logger get() {
    return provideLogger(module);
  }

  public static UtilitiesModule_ProvideLoggerFactory create(UtilitiesModule module) {
    return new UtilitiesModule_ProvideLoggerFactory(module);
  }

  public static Logger provideLogger(UtilitiesModule instance) {
    return Preconditions.checkNotNull(instance.provideLogger(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
