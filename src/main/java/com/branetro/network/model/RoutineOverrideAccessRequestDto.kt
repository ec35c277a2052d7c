/*
 * Request body asking for one access type on a single device for a requesting user, with an
 * optional message.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class RoutineOverrideAccessRequestDto(
    @SerializedName("requestingUserId") val requestingUserId: String,
    @SerializedName("accessType") val accessType: String,
    @SerializedName("deviceId") val deviceId: String,
    @SerializedName("userMessage") val userMessage: String?
)
