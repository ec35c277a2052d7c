package com.branetro.app;

import com.branetro.helper.NetworkUtils;
import com.branetro.repository.LocationRepository;

public final class LocationMonitoringService_MembersInjector {
  public static void injectNetworkUtils(LocationMonitoringService instance, NetworkUtils networkUtils) {
    instance.networkUtils = networkUtils;
  }

  public static void injectLocationRepository(LocationMonitoringService instance, LocationRepository locationRepository) {
    instance.locationRepository = locationRepository;
  }
}
