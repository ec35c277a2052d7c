/*
 * Pairs a device identifier with a user identifier, and both are required.
 */
package com.branetro.network.model

data class MemberGuestDto(
    val deviceId: String,
    val userId: String
)
