package com.branetro.app;

import android.content.Context;
import com.branetro.helper.logger.Logger;
import javax.inject.Provider;

public final class AppBlockingUtils_Factory implements Provider<AppBlockingUtils> {
  private final Provider<Logger> loggerProvider;

  private final Provider<Context> contextProvider;

  public AppBlockingUtils_Factory(Provider<Logger> loggerProvider,
      Provider<Context> contextProvider) {
    this.loggerProvider = loggerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AppBlockingUtils get() {
    return newInstance(loggerProvider.get(), contextProvider.get());
  }

  public static AppBlockingUtils_Factory create(Provider<Logger> loggerProvider,
      Provider<Context> contextProvider) {
    return new AppBlockingUtils_Factory(loggerProvider, contextProvider);
  }

  public static AppBlockingUtils newInstance(Logger logger, Context context) {
    return new AppBlockingUtils(logger, context);
  }
}
