package com.branetro.network.model

import com.google.gson.annotations.SerializedName

/**
 * Represents a simple object taking a UUID.
 */
data class UuidDto(
        @SerializedName("id")
        val id: String
)
