/*
 * A Gson-mapped organisation summary with its id, an optional name and logo, and an MDM flag.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class OrganisationSummaryDto(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String?,
    @SerializedName("hasMdm") val hasMdm: Boolean,
    @SerializedName("logoImage") val logoImage: ImageDetailsDto?
)
