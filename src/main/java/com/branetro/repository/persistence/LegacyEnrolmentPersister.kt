/*
 * Reads an enrolment stored under four separate flat keys into a LegacyEnrolment, and removes
 * those same keys on clear.
 */
package com.branetro.repository.persistence

import com.branetro.repository.Preferences
import com.branetro.repository.persistence.model.LegacyEnrolment

internal class LegacyEnrolmentPersister(
  private val preferences: Preferences
) : Persister<LegacyEnrolment> {
  override fun persist(model: LegacyEnrolment) {
    throw NotImplementedError("Persisting not supported")
  }

  override fun inflate(clazz: Class<LegacyEnrolment>): LegacyEnrolment? {
    val deviceId = preferences.store.getInt(KEY_DEVICE_ID, 0)

    // A missing device ID reads as 0, so an enrolment counts only when the ID is positive and
    // is_enrolled is true. For example, ID 12 with is_enrolled false gives null.
    return if (deviceId > 0 && preferences.store.getBoolean(KEY_IS_ENROLLED, false)) {
      // The UUID and token can still be null here.
      val deviceUuid = preferences.store.getString(KEY_DEVICE_UUID, null)
      val authToken = preferences.store.getString(KEY_AUTH_TOKEN, null)
      LegacyEnrolment(deviceId, deviceUuid, authToken)
    } else {
      null
    }
  }

  override fun clear() {
    preferences.store
      .edit()
      .remove(KEY_AUTH_TOKEN)
      .remove(KEY_DEVICE_UUID)
      .remove(KEY_IS_ENROLLED)
      .remove(KEY_DEVICE_ID)
      .apply()
  }

  companion object {
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_IS_ENROLLED = "is_enrolled"
    private const val KEY_DEVICE_UUID = "device_uuid"
    private const val KEY_AUTH_TOKEN = "auth_token"
  }
}
