/*
 * Response summary of a created zone, with its id and an optional setup URL.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class CreatedZoneInfoSummaryDto(
    @SerializedName("id")
    val id: String,
    @SerializedName("setupUrl")
    val setupUrl: String?,
)
