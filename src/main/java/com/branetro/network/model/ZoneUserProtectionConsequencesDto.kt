/*
 * Holds two required protection consequence flags, one for permanent sleep and one for disabling
 * all apps.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class ZoneUserProtectionConsequencesDto(
    @SerializedName("permanentSleep") val permanentSleep: Boolean,
    @SerializedName("disableAllApps") val disableAllApps: Boolean
)
