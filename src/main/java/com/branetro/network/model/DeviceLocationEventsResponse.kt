/*
 * Wraps the per-device location records found under the devices key.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class DeviceLocationEventsResponse(
        @SerializedName("devices")
        val devices: List<DeviceLocationsDto> = emptyList())
