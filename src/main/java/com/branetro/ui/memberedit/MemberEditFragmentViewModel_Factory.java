/*
 * Builds MemberEditFragmentViewModel instances from providers of a Context, a ParentRepository and
 * a SharedParentRepository. Each get() call draws one value from each provider and passes them to
 * newInstance. newInstance is the one place that calls the view model constructor, so the argument
 * order there must match it. create offers a static way to build the factory itself.
 */
package com.branetro.ui.memberedit;

import android.content.Context;

import com.branetro.repository.ParentRepository;
import com.branetro.repository.SharedParentRepository;

import javax.inject.Provider;

public final class MemberEditFragmentViewModel_Factory implements Provider<MemberEditFragmentViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<ParentRepository> parentRepositoryProvider;

  private final Provider<SharedParentRepository> sharedParentRepositoryProvider;

  public MemberEditFragmentViewModel_Factory(Provider<Context> contextProvider,
      Provider<ParentRepository> parentRepositoryProvider,
      Provider<SharedParentRepository> sharedParentRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.parentRepositoryProvider = parentRepositoryProvider;
    this.sharedParentRepositoryProvider = sharedParentRepositoryProvider;
  }

  @Override
  public MemberEditFragmentViewModel get() {
    // The Context is fetched on every call, so the lifetime of the context held by the view model
    // is decided by how its provider is bound.
    return newInstance(contextProvider.get(), parentRepositoryProvider.get(), sharedParentRepositoryProvider.get());
  }

  public static MemberEditFragmentViewModel_Factory create(Provider<Context> contextProvider,
      Provider<ParentRepository> parentRepositoryProvider,
      Provider<SharedParentRepository> sharedParentRepositoryProvider) {
    return new MemberEditFragmentViewModel_Factory(contextProvider, parentRepositoryProvider, sharedParentRepositoryProvider);
  }

  public static MemberEditFragmentViewModel newInstance(Context context,
      ParentRepository parentRepository, SharedParentRepository sharedParentRepository) {
    return new MemberEditFragmentViewModel(context, parentRepository, sharedParentRepository);
  }
}
