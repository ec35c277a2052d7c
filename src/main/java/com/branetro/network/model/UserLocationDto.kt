/*
 * Gson model for a user's location, where only country is non-null; suburb and postcode may be
 * null.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class UserLocationDto(
        @SerializedName("country")
        val country: String,
        @SerializedName("suburb")
        val suburb: String?,
        @SerializedName("postcode")
        val postcode: String?
)
