/*
 * Models one user as Gson reads it from JSON: zone authority, primary zone id, active zone and
 * listed zones, plus optional protection and context data, devices and organisations, on top of
 * UserCoreDto.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class ZoneUserDetailsDto(
    @SerializedName("contextMetaData") val contextMetaData: ContextMetaDataDto?,
    @SerializedName("zoneAuthority") val zoneAuthority: ZoneUserAuthorityDto,
    @SerializedName("primaryZoneId") val primaryZoneId: String,
    @SerializedName("activeZone") val activeZone: ZoneDto,
    @SerializedName("protection") val protection: ZoneUserProtectionDto?,
    @SerializedName("devices") val devices: List<UserDeviceDto> = listOf(),
    @SerializedName("zones") val zones: List<ZoneDto> = listOf(),
    @SerializedName("organisations") val organisations: List<Organisation> = listOf()
) : UserCoreDto()
