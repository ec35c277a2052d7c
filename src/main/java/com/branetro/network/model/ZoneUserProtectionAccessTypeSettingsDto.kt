/*
 * Describes an access type's settings: whether it applies, whether it is filtered, whether the
 * mobile client is enabled, and which organisation manages it.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Java serialization of an instance only succeeds if any managedBy value set is itself
 * serializable.
 */
data class ZoneUserProtectionAccessTypeSettingsDto(
    @SerializedName("applicable") val applicable: Boolean = false,
    @SerializedName("filtered") val filtered: Boolean = false,
    @SerializedName("mobileClientEnabled") val mobileClientEnabled: Boolean = false,
    @SerializedName("managedBy") val managedBy: OrgUuidNameDto? = null
) : Serializable
