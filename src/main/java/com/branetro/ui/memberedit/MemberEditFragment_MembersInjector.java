/*
 * Sets a MemberEditFragment's factory field to the supplied view model factory by direct field
 * assignment.
 */
package com.branetro.ui.memberedit;

import com.branetro.helper.ViewModelFactory;

public final class MemberEditFragment_MembersInjector {
  public static void injectFactory(MemberEditFragment instance,
      ViewModelFactory<MemberEditFragmentViewModel> factory) {
    instance.factory = factory;
  }
}
