/*
 * Supplies BatteryOptimisationUtils objects to the injector. Each get call takes a Context from
 * the wrapped provider and constructs a new instance with no caching, while create and newInstance
 * let callers build the factory or the object directly.
 */
package com.branetro.helper;

import android.content.Context;

import javax.inject.Provider;

public final class BatteryOptimisationUtils_Factory implements Provider<BatteryOptimisationUtils> {
  private final Provider<Context> contextProvider;

  public BatteryOptimisationUtils_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BatteryOptimisationUtils get() {
    return newInstance(contextProvider.get());
  }

  public static BatteryOptimisationUtils_Factory create(Provider<Context> contextProvider) {
    return new BatteryOptimisationUtils_Factory(contextProvider);
  }

  public static BatteryOptimisationUtils newInstance(Context context) {
    return new BatteryOptimisationUtils(context);
  }
}
