/*
 * Gson-mapped wrapper for the devices array, each a ZoneDeviceDto.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class ZoneDevicesDto(
    @SerializedName("devices")
    val devices: List<ZoneDeviceDto> = emptyList()
)
