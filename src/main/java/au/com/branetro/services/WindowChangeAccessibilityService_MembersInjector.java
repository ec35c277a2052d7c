/*
 * Assigns the given EventBus to a WindowChangeAccessibilityService's eventBus field.
 */
package au.com.branetro.services;

import org.greenrobot.eventbus.EventBus;

public final class WindowChangeAccessibilityService_MembersInjector {
  public static void injectEventBus(WindowChangeAccessibilityService instance, EventBus eventBus) {
    instance.eventBus = eventBus;
  }
}
