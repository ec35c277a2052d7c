/*
 * Gson-mapped on/off state for one feature, named by a string.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class ZoneFeatureToggleDto(
    @SerializedName("enabled")
    val enabled: Boolean,
    @SerializedName("feature")
    val feature: String
)
