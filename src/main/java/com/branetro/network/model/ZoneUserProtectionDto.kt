/*
 * Gson-mapped protection data for a zone user; each of the four sections is nullable, so a
 * response may omit any of them.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class ZoneUserProtectionDto(
  @SerializedName("accessType") val accessType: ZoneUserProtectionAccessTypeDto?,
  @SerializedName("dayType") val dayType: ZoneUserProtectionDayTypeDto?,
  @SerializedName("consequences") val consequences: ZoneUserProtectionConsequencesDto?,
  @SerializedName("settings") val settings: ZoneUserProtectionSettingsDto?
)
