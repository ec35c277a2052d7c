/*
 * Supplies ParentRepository objects to dependency injection: get pulls a Context, Gson, EventBus,
 * ZoneManagerPersister and DeviceInfo from the stored providers and passes them through
 * newInstance to the constructor, creating a new ParentRepository on each call.
 * DeviceManager_Factory and SharedParentRepository_Factory each take a ParentRepository provider,
 * so whether they share one instance depends on the provider handed to them.
 */
package com.branetro.repository;

import android.content.Context;

import com.branetro.helper.DeviceInfo;
import com.branetro.repository.persistence.ZoneManagerPersister;
import com.google.gson.Gson;

import javax.inject.Provider;

import org.greenrobot.eventbus.EventBus;

public final class ParentRepository_Factory implements Provider<ParentRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<EventBus> eventBusProvider;

  /**
   * Typed to ZoneManagerPersister, not the generic Persister that DeviceRepository_Factory takes.
   */
  private final Provider<ZoneManagerPersister> persisterProvider;

  private final Provider<DeviceInfo> deviceInfoProvider;

  public ParentRepository_Factory(Provider<Context> contextProvider, Provider<Gson> gsonProvider,
      Provider<EventBus> eventBusProvider, Provider<ZoneManagerPersister> persisterProvider,
      Provider<DeviceInfo> deviceInfoProvider) {
    this.contextProvider = contextProvider;
    this.gsonProvider = gsonProvider;
    this.eventBusProvider = eventBusProvider;
    this.persisterProvider = persisterProvider;
    this.deviceInfoProvider = deviceInfoProvider;
  }

  @Override
  public ParentRepository get() {
    // All five providers are read on every call, even when a ParentRepository already exists
    // elsewhere.
    return newInstance(contextProvider.get(), gsonProvider.get(), eventBusProvider.get(), persisterProvider.get(), deviceInfoProvider.get());
  }

  public static ParentRepository_Factory create(Provider<Context> contextProvider,
      Provider<Gson> gsonProvider, Provider<EventBus> eventBusProvider,
      Provider<ZoneManagerPersister> persisterProvider,
      Provider<DeviceInfo> deviceInfoProvider) {
    return new ParentRepository_Factory(contextProvider, gsonProvider, eventBusProvider, persisterProvider, deviceInfoProvider);
  }

  public static ParentRepository newInstance(Context context, Gson gson, EventBus eventBus,
      ZoneManagerPersister persister, DeviceInfo deviceInfo) {
    return new ParentRepository(context, gson, eventBus, persister, deviceInfo);
  }
}
