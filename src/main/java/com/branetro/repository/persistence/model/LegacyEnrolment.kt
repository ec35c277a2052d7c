/*
 * Holds a numeric device id with an optional UUID and token.
 */
package com.branetro.repository.persistence.model

data class LegacyEnrolment(val mdmDeviceId: Int, val deviceUuid: String?, val deviceToken: String?)
