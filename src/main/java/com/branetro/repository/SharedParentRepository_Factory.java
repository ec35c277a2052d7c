/*
 * Supplies SharedParentRepository objects that wrap a ParentRepository: get reads the stored
 * provider and passes the result to the constructor, creating a new wrapper on each call.
 */
package com.branetro.repository;

import javax.inject.Provider;

public final class SharedParentRepository_Factory implements Provider<SharedParentRepository> {
  private final Provider<ParentRepository> parentRepositoryProvider;

  public SharedParentRepository_Factory(Provider<ParentRepository> parentRepositoryProvider) {
    this.parentRepositoryProvider = parentRepositoryProvider;
  }

  @Override
  public SharedParentRepository get() {
    // Two get calls yield two wrappers, and they share a ParentRepository only if the provider
    // returns the same one.
    return newInstance(parentRepositoryProvider.get());
  }

  public static SharedParentRepository_Factory create(
      Provider<ParentRepository> parentRepositoryProvider) {
    return new SharedParentRepository_Factory(parentRepositoryProvider);
  }

  public static SharedParentRepository newInstance(ParentRepository parentRepository) {
    return new SharedParentRepository(parentRepository);
  }
}
