/*
 * Builds ChangeControlViewModel instances from a provider of ParentRepository.
 */
package com.branetro.ui.changecontrol;

import com.branetro.repository.ParentRepository;

import javax.inject.Provider;

public final class ChangeControlViewModel_Factory implements Provider {
  private final Provider<ParentRepository> repositoryProvider;

  public ChangeControlViewModel_Factory(Provider<ParentRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ChangeControlViewModel get() {
    // Asks the provider for a repository on every call and returns a new view model each time, so
    // this factory caches nothing.
    return newInstance(repositoryProvider.get());
  }

  public static ChangeControlViewModel_Factory create(
      Provider<ParentRepository> repositoryProvider) {
    return new ChangeControlViewModel_Factory(repositoryProvider);
  }

  /**
   * Static route for callers that already hold a repository and need no provider.
   */
  public static ChangeControlViewModel newInstance(ParentRepository repository) {
    return new ChangeControlViewModel(repository);
  }
}
