/*
 * Writes a Logger and a DeviceRepository directly into an existing StickyService's fields, one
 * static method each, without null checks.
 */
package com.branetro.app;

import com.branetro.helper.logger.Logger;
import com.branetro.repository.DeviceRepository;

public final class StickyService_MembersInjector {
  public static void injectLogger(StickyService instance, Logger logger) {
    instance.logger = logger;
  }

  public static void injectRepository(StickyService instance, DeviceRepository repository) {
    instance.repository = repository;
  }
}
