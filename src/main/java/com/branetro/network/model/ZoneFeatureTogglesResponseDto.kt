/*
 * Gson-mapped response wrapping the list of per-feature toggle states.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class ZoneFeatureTogglesResponseDto(
    @SerializedName("features")
    val features: List<ZoneFeatureToggleDto>
)
