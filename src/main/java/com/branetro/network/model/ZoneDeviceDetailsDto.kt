/*
 * Gson-mapped detail record pairing a device with its ban and primary-zone flags and an optional
 * guest.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class ZoneDeviceDetailsDto(
    @SerializedName("device")
    @JvmField
    val device: DeviceDetailsDto,
    @SerializedName("banned")
    val banned: Boolean,
    @SerializedName("primaryZone")
    @JvmField
    val primaryZone: Boolean,
    @SerializedName("guest")
    @JvmField
    val guest: UserIdNameDto? = null
)
