/*
 * Wraps time zones for JSON storage; the read-only list changes only by reassigning the var.
 */
package com.branetro.repository.persistence.model

import com.branetro.network.model.TimeZone
import com.google.gson.annotations.SerializedName

data class PersistedTimeZones(
    @SerializedName("timeZones")
    var timeZones: List<TimeZone> = listOf()
)
