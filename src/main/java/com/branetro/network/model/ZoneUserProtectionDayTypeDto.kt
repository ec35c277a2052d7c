/*
 * Carries the user's current day type as a plain string, with no default.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class ZoneUserProtectionDayTypeDto(
    @SerializedName("current") val current: String
)
