/*
 * Creates BlockAllAppsViewModel objects from an AppBlockingService and a PrivilegedAppsUtils. Both
 * are pulled from the held providers whenever get() is called and are passed to newInstance in
 * that order.
 */
package com.branetro.ui;

import com.branetro.app.AppBlockingService;
import com.branetro.helper.PrivilegedAppsUtils;

import javax.inject.Provider;

public final class BlockAllAppsViewModel_Factory implements Provider<BlockAllAppsViewModel> {
  private final Provider<AppBlockingService> appBlockingServiceProvider;

  private final Provider<PrivilegedAppsUtils> utilsProvider;

  public BlockAllAppsViewModel_Factory(
      Provider<AppBlockingService> appBlockingServiceProvider,
      Provider<PrivilegedAppsUtils> utilsProvider) {
    this.appBlockingServiceProvider = appBlockingServiceProvider;
    this.utilsProvider = utilsProvider;
  }

  @Override
  public BlockAllAppsViewModel get() {
    // Each get() builds a new view model; the argument order must match the BlockAllAppsViewModel
    // constructor, with the service first and the utils second.
    return newInstance(appBlockingServiceProvider.get(), utilsProvider.get());
  }

  public static BlockAllAppsViewModel_Factory create(
      Provider<AppBlockingService> appBlockingServiceProvider,
      Provider<PrivilegedAppsUtils> utilsProvider) {
    return new BlockAllAppsViewModel_Factory(appBlockingServiceProvider, utilsProvider);
  }

  public static BlockAllAppsViewModel newInstance(AppBlockingService appBlockingService,
      PrivilegedAppsUtils utils) {
    return new BlockAllAppsViewModel(appBlockingService, utils);
  }
}
