package com.branetro.ui;

import com.branetro.repository.ParentRepository;

public final class CreateGuestFragment_MembersInjector {
  public static void injectParentRepository(
      CreateGuestFragment instance, ParentRepository parentRepository) {
    instance.parentRepository = parentRepository;
  }
}
