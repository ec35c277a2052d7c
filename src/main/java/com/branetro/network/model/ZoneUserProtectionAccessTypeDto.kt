/*
 * Holds a user's access type (PLAY by default), plus an optional override, managing organisation,
 * next change, and filtering and mobile flags.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-arg constructor that Gson can use, and
 * keys missing from the JSON keep these defaults.
 */
data class ZoneUserProtectionAccessTypeDto(
    @SerializedName("current") val current: AccessTypeDto = AccessTypeDto.PLAY,
    @SerializedName("override") var override: UserRoutineOverrideDto? = null,
    @SerializedName("filtered") val filtered: Boolean = true,
    @SerializedName("mobileClientEnabled") val mobileClientEnabled: Boolean = true,
    @SerializedName("managedBy") var managedBy: OrgUuidNameDto? = null,
    @SerializedName("upNext") var upNext: UpNextDto? = null,
)
