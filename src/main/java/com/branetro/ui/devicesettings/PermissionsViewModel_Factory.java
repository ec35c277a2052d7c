/*
 * Builds PermissionsViewModel instances: get() reads the stored PermissionsService provider and
 * hands the result to newInstance, which calls the view model constructor; create is a static
 * wrapper around the factory constructor.
 */
package com.branetro.ui.devicesettings;

import com.branetro.app.PermissionsService;

import javax.inject.Provider;

public final class PermissionsViewModel_Factory implements Provider<PermissionsViewModel> {
  private final Provider<PermissionsService> permissionsServiceProvider;

  public PermissionsViewModel_Factory(Provider<PermissionsService> permissionsServiceProvider) {
    this.permissionsServiceProvider = permissionsServiceProvider;
  }

  @Override
  public PermissionsViewModel get() {
    // A new view model is built on every call, with a fresh lookup of the provider each time.
    return newInstance(permissionsServiceProvider.get());
  }

  public static PermissionsViewModel_Factory create(
      Provider<PermissionsService> permissionsServiceProvider) {
    return new PermissionsViewModel_Factory(permissionsServiceProvider);
  }

  public static PermissionsViewModel newInstance(PermissionsService permissionsService) {
    return new PermissionsViewModel(permissionsService);
  }
}
