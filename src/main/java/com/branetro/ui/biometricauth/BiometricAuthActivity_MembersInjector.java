/*
 * Assigns the three dependencies of BiometricAuthActivity straight into its fields. Each static
 * method sets a single field and checks nothing, so a null argument leaves that field null.
 */
package com.branetro.ui.biometricauth;

import com.branetro.helper.DeviceInfo;
import com.branetro.repository.ParentRepository;
import com.branetro.repository.Preferences;

public final class BiometricAuthActivity_MembersInjector {
  public static void injectRepository(BiometricAuthActivity instance,
      ParentRepository repository) {
    instance.repository = repository;
  }

  public static void injectDeviceInfo(BiometricAuthActivity instance, DeviceInfo deviceInfo) {
    instance.deviceInfo = deviceInfo;
  }

  public static void injectPreferences(BiometricAuthActivity instance, Preferences preferences) {
    instance.preferences = preferences;
  }
}
