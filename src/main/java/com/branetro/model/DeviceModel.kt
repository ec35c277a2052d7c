/*
 * Gathers a device, its current or legacy enrolment and its users. getMdmDeviceId prefers the
 * current enrolment's id, then the legacy one, then 0 when neither is set.
 */
package com.branetro.model

import com.branetro.repository.persistence.model.LegacyEnrolment

class DeviceModel {
    var device: Device? = null
    var enrolment: Enrolment? = null
    var legacyEnrolment: LegacyEnrolment? = null
    var users: List<User> = ArrayList()

    val isEnrolled
        get() = enrolment != null

    val isLegacyEnrolled get() = legacyEnrolment != null

    fun getMdmDeviceId(): Int = enrolment?.mdmDeviceId ?: legacyEnrolment?.mdmDeviceId ?: 0
}
