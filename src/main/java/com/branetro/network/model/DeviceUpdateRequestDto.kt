/*
 * Update body for a device; either field stays null unless set.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class DeviceUpdateRequestDto(
    @SerializedName("name") val name: String? = null,
    @SerializedName("type") val type: String? = null,
)
