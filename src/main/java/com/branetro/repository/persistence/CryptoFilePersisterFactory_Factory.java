/*
 * Supplies CryptoFilePersisterFactory instances through the javax.inject Provider interface. Each
 * get() call pulls a Gson, a CryptoStorage and a Cryptography from the three held providers and
 * passes them to newInstance. The static create method wraps the three providers in a new factory,
 * and newInstance builds the object directly from ready values.
 */
package com.branetro.repository.persistence;

import com.branetro.helper.Cryptography;
import com.google.gson.Gson;

import javax.inject.Provider;

public final class CryptoFilePersisterFactory_Factory implements Provider<CryptoFilePersisterFactory> {
  private final Provider<Gson> gsonProvider;

  private final Provider<CryptoStorage> cryptoProvider;

  private final Provider<Cryptography> legacyCryptoProvider;

  public CryptoFilePersisterFactory_Factory(
      Provider<Gson> gsonProvider,
      Provider<CryptoStorage> cryptoProvider,
      Provider<Cryptography> legacyCryptoProvider) {
    this.gsonProvider = gsonProvider;
    this.cryptoProvider = cryptoProvider;
    this.legacyCryptoProvider = legacyCryptoProvider;
  }

  @Override
  public CryptoFilePersisterFactory get() {
    // Every provider is asked again on each call, so this factory caches nothing; whether the
    // three dependencies are shared depends on what those providers return.
    return newInstance(gsonProvider.get(), cryptoProvider.get(), legacyCryptoProvider.get());
  }

  public static CryptoFilePersisterFactory_Factory create(
      Provider<Gson> gsonProvider,
      Provider<CryptoStorage> cryptoProvider,
      Provider<Cryptography> legacyCryptoProvider) {
    return new CryptoFilePersisterFactory_Factory(gsonProvider, cryptoProvider, legacyCryptoProvider);
  }

  public static CryptoFilePersisterFactory newInstance(Gson gson, CryptoStorage crypto,
      Cryptography legacyCrypto) {
    return new CryptoFilePersisterFactory(gson, crypto, legacyCrypto);
  }
}
