/*
 * Request body naming a zone and, optionally, the device IDs whose locations should update.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class RequestLocationsUpdateDto(
    @SerializedName("zoneId") val zoneId: String,
    @SerializedName("deviceIds") val deviceIds: List<String>?,
)
