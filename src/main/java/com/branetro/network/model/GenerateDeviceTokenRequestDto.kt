/*
 * Request body carrying only a device id, serialized as deviceId.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class GenerateDeviceTokenRequestDto(
    @SerializedName("deviceId")
    val deviceId: String
)
