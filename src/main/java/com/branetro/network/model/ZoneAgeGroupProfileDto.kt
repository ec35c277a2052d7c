package com.branetro.network.model

import com.google.gson.annotations.SerializedName

/**
 * A zone's age-group filtering profile.
 */
data class ZoneAgeGroupProfileDto(
        @SerializedName("id")
        val id: String,
        @SerializedName("name")
        val name: String
)
