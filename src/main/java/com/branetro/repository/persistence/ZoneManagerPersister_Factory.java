/*
 * Provides ZoneManagerPersister instances, each built by newInstance around a
 * CryptoFilePersisterFactory that is fetched from the held provider at get() time.
 */
package com.branetro.repository.persistence;

import javax.inject.Provider;

public final class ZoneManagerPersister_Factory implements Provider<ZoneManagerPersister> {
  private final Provider<CryptoFilePersisterFactory> cryptoFilePersisterFactoryProvider;

  public ZoneManagerPersister_Factory(
      Provider<CryptoFilePersisterFactory> cryptoFilePersisterFactoryProvider) {
    this.cryptoFilePersisterFactoryProvider = cryptoFilePersisterFactoryProvider;
  }

  @Override
  public ZoneManagerPersister get() {
    // A fresh ZoneManagerPersister is constructed on each call; the CryptoFilePersisterFactory it
    // receives is whatever the provider returns, which may itself be newly built by
    // CryptoFilePersisterFactory_Factory.get.
    return newInstance(cryptoFilePersisterFactoryProvider.get());
  }

  public static ZoneManagerPersister_Factory create(
      Provider<CryptoFilePersisterFactory> cryptoFilePersisterFactoryProvider) {
    return new ZoneManagerPersister_Factory(cryptoFilePersisterFactoryProvider);
  }

  public static ZoneManagerPersister newInstance(CryptoFilePersisterFactory cryptoFilePersisterFactory) {
    return new ZoneManagerPersister(cryptoFilePersisterFactory);
  }
}
