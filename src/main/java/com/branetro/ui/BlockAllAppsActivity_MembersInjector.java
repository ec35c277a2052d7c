/*
 * Gives a BlockAllAppsActivity its ViewModelFactory, typed to BlockAllAppsViewModel, by writing
 * the factory field directly.
 */
package com.branetro.ui;

import com.branetro.helper.ViewModelFactory;

public final class BlockAllAppsActivity_MembersInjector {
  public static void injectFactory(BlockAllAppsActivity instance,
      ViewModelFactory<BlockAllAppsViewModel> factory) {
    instance.factory = factory;
  }
}
