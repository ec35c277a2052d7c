/*
 * Builds DeviceInfo objects for the injector. Each get call asks the two providers for a Context
 * and a Logger and passes both to the two-argument constructor, so the injected Logger is used
 * instead of the shared default. create wraps the providers, and newInstance constructs an object
 * directly.
 */
package com.branetro.helper;

import android.content.Context;

import com.branetro.helper.logger.Logger;

import javax.inject.Provider;

public final class DeviceInfo_Factory implements Provider<DeviceInfo> {
  private final Provider<Context> contextProvider;

  private final Provider<Logger> logProvider;

  public DeviceInfo_Factory(Provider<Context> contextProvider, Provider<Logger> logProvider) {
    this.contextProvider = contextProvider;
    this.logProvider = logProvider;
  }

  @Override
  public DeviceInfo get() {
    return newInstance(contextProvider.get(), logProvider.get());
  }

  public static DeviceInfo_Factory create(Provider<Context> contextProvider,
      Provider<Logger> logProvider) {
    return new DeviceInfo_Factory(contextProvider, logProvider);
  }

  public static DeviceInfo newInstance(Context context, Logger log) {
    return new DeviceInfo(context, log);
  }
}
