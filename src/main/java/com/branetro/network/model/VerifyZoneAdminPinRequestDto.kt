package com.branetro.network.model

import com.google.gson.annotations.SerializedName

/**
 * Represents a PIN verification request made by a user to a zone.
 */
data class VerifyZoneAdminPinRequestDto(
        @SerializedName("zoneId")
        val zoneId: String,
        @SerializedName("pin")
        val pin: String
)
