/*
 * Gson-mapped protection settings: a required group profile plus optional per-access-type settings
 * keyed by string.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class ZoneUserProtectionSettingsDto(
  @SerializedName("groupProfile") val groupProfile: UuidNameDto,
  @SerializedName("accessTypes") var accessTypes: Map<String, ZoneUserProtectionAccessTypeSettingsDto>? = null
)
