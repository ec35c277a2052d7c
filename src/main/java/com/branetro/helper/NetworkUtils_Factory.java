/*
 * Hands out NetworkUtils by resolving the Application from its provider on each get() and passing
 * it to the NetworkUtils constructor. newInstance does the same for a caller that already holds an
 * Application, and nothing is cached.
 */
package com.branetro.helper;

import android.app.Application;
import javax.inject.Provider;

public final class NetworkUtils_Factory implements Provider<NetworkUtils> {
  private final Provider<Application> applicationProvider;

  public NetworkUtils_Factory(Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public NetworkUtils get() {
    return newInstance(applicationProvider.get());
  }

  public static NetworkUtils_Factory create(Provider<Application> applicationProvider) {
    return new NetworkUtils_Factory(applicationProvider);
  }

  public static NetworkUtils newInstance(Application application) {
    return new NetworkUtils(application);
  }
}
