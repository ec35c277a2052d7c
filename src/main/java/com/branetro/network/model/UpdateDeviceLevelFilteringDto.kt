/*
 * Gson body setting whether filtering is enabled, with an optional duration in minutes.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class UpdateDeviceLevelFilteringDto(
	@SerializedName("enabled") val enabled: Boolean,
	@SerializedName("durationMinutes") var durationMinutes: Int? = null
)
