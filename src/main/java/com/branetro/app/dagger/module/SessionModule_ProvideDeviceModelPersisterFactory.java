/*
 * Produces the Persister for DeviceModel. get() resolves Preferences from its Provider and hands
 * it to SessionModule.provideDeviceModelPersister, so the persister is built on top of that
 * Preferences instance.
 */
package com.branetro.app.dagger.module;

import com.branetro.model.DeviceModel;
import com.branetro.repository.Preferences;
import com.branetro.repository.persistence.Persister;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SessionModule_ProvideDeviceModelPersisterFactory implements Provider<Persister<DeviceModel>> {
  private final SessionModule module;

  private final Provider<Preferences> preferencesProvider;

  public SessionModule_ProvideDeviceModelPersisterFactory(SessionModule module, Provider<Preferences> preferencesProvider) {
    this.module = module;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public Persister<DeviceModel> get() {
    return provideDeviceModelPersister(module, preferencesProvider.get());
  }

  public static SessionModule_ProvideDeviceModelPersisterFactory create(SessionModule module, Provider<Preferences> preferencesProvider) {
    return new SessionModule_ProvideDeviceModelPersisterFactory(module, preferencesProvider);
  }

  /**
   * Static form that works without a factory object. It wraps the module result in checkNotNull,
   * so a null Persister throws instead of being returned.
   */
  public static Persister<DeviceModel> provideDeviceModelPersister(SessionModule instance, Preferences preferences) {
    return Preconditions.checkNotNull(instance.provideDeviceModelPersister(preferences), "Cannot return null from a non-@Nullable @Provides method");
  }
}
