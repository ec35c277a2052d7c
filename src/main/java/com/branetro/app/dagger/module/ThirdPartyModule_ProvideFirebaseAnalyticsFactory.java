/*
 * Supplies the AnalyticsAdapter. get() resolves a Context and passes it to
 * ThirdPartyModule.provideFirebaseAnalytics, so the adapter is built against that Context.
 * checkNotNull throws if the module returns null.
 */
package com.branetro.app.dagger.module;

import android.content.Context;
import com.branetro.analytics.AnalyticsAdapter;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ThirdPartyModule_ProvideFirebaseAnalyticsFactory implements Provider<AnalyticsAdapter> {
  private final ThirdPartyModule module;

  private final Provider<Context> contextProvider;

  public ThirdPartyModule_ProvideFirebaseAnalyticsFactory(ThirdPartyModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public AnalyticsAdapter get() {
    return provideFirebaseAnalytics(module, contextProvider.get());
  }

  public static ThirdPartyModule_ProvideFirebaseAnalyticsFactory create(ThirdPartyModule module, Provider<Context> contextProvider) {
    return new ThirdPartyModule_ProvideFirebaseAnalyticsFactory(module, contextProvider);
  }

  /**
   * Static form for callers that already hold a Context. The declared return type is the app's own
   * AnalyticsAdapter, not a library class.
   */
  public static AnalyticsAdapter provideFirebaseAnalytics(ThirdPartyModule instance, Context context) {
    return Preconditions.checkNotNull(instance.provideFirebaseAnalytics(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
