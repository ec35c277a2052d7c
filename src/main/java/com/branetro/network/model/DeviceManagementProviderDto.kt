/*
 * Names a device management provider by id and name and links it to an organisation summary.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class DeviceManagementProviderDto(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("organisation") val organisation: OrganisationSummaryDto
)
