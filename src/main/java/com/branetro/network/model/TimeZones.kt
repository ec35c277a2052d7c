/*
 * Wraps the "timeZones" JSON list, which defaults to an empty list.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class TimeZones(
    @SerializedName("timeZones")
    val timeZones: List<TimeZone> = emptyList()
)
