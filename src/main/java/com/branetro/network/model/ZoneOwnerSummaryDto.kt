/*
 * Gson-mapped pair of a string id and a username.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class ZoneOwnerSummaryDto(
    @SerializedName("id") val id: String,
    @SerializedName("username") val username: String
)
