package com.branetro.network.model

import com.google.gson.annotations.SerializedName

/**
 * Represents a successful PIN verification response from a zone.
 */
data class VerifyZoneAdminPinResponseDto(
        @SerializedName("accessToken")
        val accessToken: String,
        @SerializedName("validitySeconds")
        val validitySeconds: Int
)
