/*
 * Saves and loads a DeviceModel as JSON entries in Preferences. When no current enrolment is
 * stored, it falls back to a LegacyEnrolment read through LegacyEnrolmentPersister. Inflating a
 * current enrolment wipes the legacy keys, so legacy data is read only until a new-format
 * enrolment exists.
 */
package com.branetro.repository.persistence

import com.branetro.helper.logger.Logger
import com.branetro.model.Device
import com.branetro.model.DeviceModel
import com.branetro.model.Enrolment
import com.branetro.model.User
import com.branetro.repository.Preferences
import com.branetro.repository.persistence.model.LegacyEnrolment

internal class DeviceModelPersister(
  private val preferences: Preferences
) : Persister<DeviceModel> {
  private val tag = DeviceModelPersister::class.java.simpleName
  private val log: Logger = Logger.get()
  private val legacyEnrolmentPersister = LegacyEnrolmentPersister(preferences)

  override fun persist(model: DeviceModel) {
    preferences
      .putJson(KEY_ENROLMENT, model.enrolment)
      .putJson(KEY_DEVICE, model.device)
      .putJson(KEY_USERS, model.users)

    // Legacy keys are kept while the model still carries a legacy enrolment, and are wiped as soon
    // as it has none.
    if (model.legacyEnrolment == null) {
      clearLegacyEnrolment()
    }
  }

  override fun inflate(clazz: Class<DeviceModel>): DeviceModel {
    val deviceModel = DeviceModel()
    deviceModel.enrolment = preferences.getJson(KEY_ENROLMENT, Enrolment::class.java)

    // Device and users are read only when an enrolment was found. Otherwise they keep their
    // DeviceModel defaults and only the legacy enrolment is tried.
    if (deviceModel.enrolment != null) {
      log.i(tag, "Enrolment loaded")
      deviceModel.device = preferences.getJson(KEY_DEVICE, Device::class.java)
      log.i(tag, "Device loaded: ${deviceModel.device}")
      deviceModel.users = preferences.getList(KEY_USERS, Array<User>::class.java)
      log.i(tag, "Users loaded: ${deviceModel.users}")

      // If a enrolment exists we no longer need a legacy enrolment
      clearLegacyEnrolment()
    } else {
      deviceModel.legacyEnrolment = legacyEnrolmentPersister.inflate(LegacyEnrolment::class.java)
    }

    return deviceModel
  }

  override fun clear() {
    clearLegacyEnrolment()
    // Registration data kept by Preferences itself is cleared as well as the three JSON entries
    // removed below.
    preferences.clearDeviceRegistrationData()

    preferences.store
      .edit()
      .remove(KEY_DEVICE)
      .remove(KEY_ENROLMENT)
      .remove(KEY_USERS)
      .apply()
  }

  fun clearLegacyEnrolment() {
    legacyEnrolmentPersister.clear()
  }

  companion object {
    private const val KEY_ENROLMENT = "enrolment"
    private const val KEY_DEVICE = "device"
    private const val KEY_USERS = "users"
  }
}
