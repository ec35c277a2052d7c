/*
 * Supplies EventLogger instances: get pulls an AnalyticsAdapter from the held provider and passes
 * it to newInstance, so every call builds a new EventLogger.
 */
package com.branetro.analytics;

import javax.inject.Provider;

public final class EventLogger_Factory implements Provider<EventLogger> {
  private final Provider<AnalyticsAdapter> analyticsAdapterProvider;

  public EventLogger_Factory(Provider<AnalyticsAdapter> analyticsAdapterProvider) {
    this.analyticsAdapterProvider = analyticsAdapterProvider;
  }

  @Override
  public EventLogger get() {
    return newInstance(analyticsAdapterProvider.get());
  }

  /**
   * Only wraps the provider; no adapter is fetched until get is called.
   */
  public static EventLogger_Factory create(Provider<AnalyticsAdapter> analyticsAdapterProvider) {
    return new EventLogger_Factory(analyticsAdapterProvider);
  }

  public static EventLogger newInstance(AnalyticsAdapter analyticsAdapter) {
    return new EventLogger(analyticsAdapter);
  }
}
