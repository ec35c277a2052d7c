/*
 * Creates ReferralViewModel instances for dependency injection. Each get call asks the
 * ParentRepository provider for a repository and passes it to newInstance, so every call builds a
 * new view model.
 */
package com.branetro.ui.referral;

import com.branetro.repository.ParentRepository;

import javax.inject.Provider;

public final class ReferralViewModel_Factory implements Provider<ReferralViewModel> {
  private final Provider<ParentRepository> repositoryProvider;

  public ReferralViewModel_Factory(Provider<ParentRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ReferralViewModel get() {
    // The provider is consulted only when a view model is requested, not when the factory is
    // constructed.
    return newInstance(repositoryProvider.get());
  }

  public static ReferralViewModel_Factory create(Provider<ParentRepository> repositoryProvider) {
    return new ReferralViewModel_Factory(repositoryProvider);
  }

  public static ReferralViewModel newInstance(ParentRepository repository) {
    return new ReferralViewModel(repository);
  }
}
