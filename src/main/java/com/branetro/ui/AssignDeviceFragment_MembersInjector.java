/*
 * Assigns a ParentRepository straight into the parentRepository field of the given
 * AssignDeviceFragment.
 */
package com.branetro.ui;

import com.branetro.repository.ParentRepository;

public final class AssignDeviceFragment_MembersInjector {
  public static void injectParentRepository(
      AssignDeviceFragment instance, ParentRepository parentRepository) {
    instance.parentRepository = parentRepository;
  }
}
