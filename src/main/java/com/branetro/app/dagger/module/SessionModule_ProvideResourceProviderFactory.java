/*
 * Produces a ResourceProvider from SessionModule, resolving the Context Provider on every get()
 * and passing that Context to the module.
 */
package com.branetro.app.dagger.module;

import android.content.Context;
import com.branetro.helper.ResourceProvider;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SessionModule_ProvideResourceProviderFactory implements Provider<ResourceProvider> {
  private final SessionModule module;

  private final Provider<Context> contextProvider;

  public SessionModule_ProvideResourceProviderFactory(SessionModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public ResourceProvider get() {
    return provideResourceProvider(module, contextProvider.get());
  }

  public static SessionModule_ProvideResourceProviderFactory create(SessionModule module, Provider<Context> contextProvider) {
    return new SessionModule_ProvideResourceProviderFactory(module, contextProvider);
  }

  public static ResourceProvider provideResourceProvider(SessionModule instance, Context context) {
    // The module is called once per get(), with no caching here. A null result throws through
    // checkNotNull rather than being returned to the caller.
    return Preconditions.checkNotNull(instance.provideResourceProvider(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
