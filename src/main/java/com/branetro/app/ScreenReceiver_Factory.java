/*
 * Supplies a new ScreenReceiver on each get(). It resolves the logger and event bus Providers at
 * that moment and passes them to the receiver's constructor through newInstance. The receiver is
 * not registered here, so that has to happen separately, using its intent filter.
 */
package com.branetro.app;

import com.branetro.helper.logger.Logger;
import javax.inject.Provider;
import org.greenrobot.eventbus.EventBus;

public final class ScreenReceiver_Factory implements Provider<ScreenReceiver> {
  private final Provider<Logger> loggerProvider;

  private final Provider<EventBus> eventBusProvider;

  public ScreenReceiver_Factory(Provider<Logger> loggerProvider,
      Provider<EventBus> eventBusProvider) {
    this.loggerProvider = loggerProvider;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public ScreenReceiver get() {
    return newInstance(loggerProvider.get(), eventBusProvider.get());
  }

  public static ScreenReceiver_Factory create(Provider<Logger> loggerProvider,
      Provider<EventBus> eventBusProvider) {
    return new ScreenReceiver_Factory(loggerProvider, eventBusProvider);
  }

  public static ScreenReceiver newInstance(Logger logger, EventBus eventBus) {
    return new ScreenReceiver(logger, eventBus);
  }
}
