/*
 * Dependency-injection Provider for PermissionsUtils: it holds one Provider per constructor
 * dependency, and each get() asks every one for a value and passes them to a new PermissionsUtils.
 * create wraps given providers in a new factory, while newInstance builds straight from ready
 * values.
 */
package com.branetro.helper;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.branetro.helper.logger.Logger;
import com.branetro.repository.Preferences;

import javax.inject.Provider;

public final class PermissionsUtils_Factory implements Provider<PermissionsUtils> {
  private final Provider<Context> contextProvider;

  private final Provider<Logger> loggerProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<DevicePolicyManager> devicePolicyManagerProvider;

  public PermissionsUtils_Factory(Provider<Context> contextProvider,
      Provider<Logger> loggerProvider, Provider<Preferences> preferencesProvider,
      Provider<DevicePolicyManager> devicePolicyManagerProvider) {
    this.contextProvider = contextProvider;
    this.loggerProvider = loggerProvider;
    this.preferencesProvider = preferencesProvider;
    this.devicePolicyManagerProvider = devicePolicyManagerProvider;
  }

  @Override
  public PermissionsUtils get() {
    // Each call builds a new PermissionsUtils and queries all four providers again, so any reuse
    // of values is up to the providers, not this factory.
    return newInstance(contextProvider.get(), loggerProvider.get(), preferencesProvider.get(), devicePolicyManagerProvider.get());
  }

  public static PermissionsUtils_Factory create(Provider<Context> contextProvider,
      Provider<Logger> loggerProvider, Provider<Preferences> preferencesProvider,
      Provider<DevicePolicyManager> devicePolicyManagerProvider) {
    // Only stores the providers; nothing is resolved until get is called.
    return new PermissionsUtils_Factory(contextProvider, loggerProvider, preferencesProvider, devicePolicyManagerProvider);
  }

  public static PermissionsUtils newInstance(Context context, Logger logger,
      Preferences preferences, DevicePolicyManager devicePolicyManager) {
    return new PermissionsUtils(context, logger, preferences, devicePolicyManager);
  }
}
