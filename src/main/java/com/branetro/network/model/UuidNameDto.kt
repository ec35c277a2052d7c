package com.branetro.network.model

import com.google.gson.annotations.SerializedName

/**
 * Represents a simple object taking a UUID and name.
 */
data class UuidNameDto(
        @SerializedName("id")
        val id: String,
        @SerializedName("name")
        val name: String?
)
