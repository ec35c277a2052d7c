/*
 * Carries one device's JSON record, with its identity, owner and location events; tracking
 * defaults to off and the event list to empty.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class DeviceLocationsDto(
    @SerializedName("id") val id: String,
    @SerializedName("type") val type: String?,
    @SerializedName("name") val name: String,
    @SerializedName("owner") val owner: ZoneUserDetailsDto,
    @SerializedName("locationTracked") val locationTracked: Boolean = false,
    @SerializedName("locations") val locations: List<LocationEventDto> = listOf()
)
