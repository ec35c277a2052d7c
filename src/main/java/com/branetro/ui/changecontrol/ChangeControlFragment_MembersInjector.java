/*
 * Stores the ChangeControlViewModel factory into a field of ChangeControlFragment without
 * validating it.
 */
package com.branetro.ui.changecontrol;

import com.branetro.helper.ViewModelFactory;

public final class ChangeControlFragment_MembersInjector {
  public static void injectFactory(ChangeControlFragment instance,
      ViewModelFactory<ChangeControlViewModel> factory) {
    instance.factory = factory;
  }
}
