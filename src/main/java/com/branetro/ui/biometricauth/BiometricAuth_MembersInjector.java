/*
 * Sets the Preferences field of a BiometricAuth instance by direct assignment, with no checks.
 */
package com.branetro.ui.biometricauth;

import com.branetro.repository.Preferences;

public final class BiometricAuth_MembersInjector {
  public static void injectPreferences(BiometricAuth instance, Preferences preferences) {
    instance.preferences = preferences;
  }
}
