/*
 * Provider for Time with no dependencies: create hands out one shared factory, while each get
 * builds a new Time.
 */
package com.branetro.helper;

import javax.inject.Provider;

public final class Time_Factory implements Provider<Time> {
  @Override
  public Time get() {
    return newInstance();
  }

  public static Time_Factory create() {
    // The holder class is only loaded, and its INSTANCE created, the first time create is called.
    return InstanceHolder.INSTANCE;
  }

  public static Time newInstance() {
    return new Time();
  }

  private static final class InstanceHolder {
    private static final Time_Factory INSTANCE = new Time_Factory();
  }
}
