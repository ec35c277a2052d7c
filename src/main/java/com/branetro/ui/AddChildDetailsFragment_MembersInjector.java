/*
 * Sets the repository field of an AddChildDetailsFragment by assigning the given ParentRepository
 * directly.
 */
package com.branetro.ui;

import com.branetro.repository.ParentRepository;

public final class AddChildDetailsFragment_MembersInjector {
  public static void injectRepository(AddChildDetailsFragment instance, ParentRepository repository) {
    instance.repository = repository;
  }
}
