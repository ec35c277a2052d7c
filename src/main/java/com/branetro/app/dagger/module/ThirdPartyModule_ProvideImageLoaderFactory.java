/*
 * Hands out ImageLoader objects for injection: each get() asks the Picasso provider for an
 * instance and passes it to ThirdPartyModule.provideImageLoader. The static provideImageLoader can
 * also be called with a Picasso already in hand. Either way, a null result from the module becomes
 * a NullPointerException carrying the message shown.
 */
package com.branetro.app.dagger.module;

import com.branetro.helper.ImageLoader;
import com.squareup.picasso.Picasso;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ThirdPartyModule_ProvideImageLoaderFactory implements Provider<ImageLoader> {
  private final ThirdPartyModule module;

  private final Provider<Picasso> picassoProvider;

  public ThirdPartyModule_ProvideImageLoaderFactory(ThirdPartyModule module, Provider<Picasso> picassoProvider) {
    this.module = module;
    this.picassoProvider = picassoProvider;
  }

  @Override
  public ImageLoader get() {
    return provideImageLoader(module, picassoProvider.get());
  }

  public static ThirdPartyModule_ProvideImageLoaderFactory create(ThirdPartyModule module, Provider<Picasso> picassoProvider) {
    return new ThirdPartyModule_ProvideImageLoaderFactory(module, picassoProvider);
  }

  public static ImageLoader provideImageLoader(ThirdPartyModule instance, Picasso picasso) {
    return Preconditions.checkNotNull(instance.provideImageLoader(picasso), "Cannot return null from a non-@Nullable @Provides method");
  }
}
