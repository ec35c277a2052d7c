/*
 * Holds the token, UUID and MDM id of a device enrolment. It is filled by Gson or copied from a
 * stored LegacyEnrolment through the secondary constructor. Equality and hashing use all three
 * fields.
 */
package com.branetro.model

import com.branetro.repository.persistence.model.LegacyEnrolment
import com.google.gson.annotations.SerializedName

class Enrolment(
    @SerializedName("deviceToken")
    var deviceToken: String? = null,
    @SerializedName("deviceUuid")
    var deviceUuid: String? = null,
    @SerializedName("mdmDeviceId")
    var mdmDeviceId: Int = 0
) {

    /**
     * Arguments follow the primary constructor's order: token, then UUID, then id.
     */
    constructor(legacyEnrolment: LegacyEnrolment) : this(
        legacyEnrolment.deviceToken,
        legacyEnrolment.deviceUuid,
        legacyEnrolment.mdmDeviceId
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Enrolment) return false

        if (deviceToken != other.deviceToken) return false
        if (deviceUuid != other.deviceUuid) return false
        if (mdmDeviceId != other.mdmDeviceId) return false

        return true
    }

    override fun hashCode(): Int {
        // Kotlin's hashCode on a nullable value gives 0 for null, so an enrolment with no token or
        // UUID still hashes, consistent with equals.
        var result = deviceToken.hashCode()
        result = 31 * result + (deviceUuid.hashCode())
        result = 31 * result + mdmDeviceId.hashCode()
        return result
    }

    override fun toString(): String {
        return "Enrolment(deviceToken=$deviceToken, deviceUuid=$deviceUuid, mdmDeviceId=$mdmDeviceId)"
    }


}
