/*
 * Gson-mapped device entry with a required id and MAC address and an optional name.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class NotificationDeviceDto(
    @SerializedName("id")
    val id: String,
    @SerializedName("mac")
    val mac: String,
    @SerializedName("name")
    val name: String?
)
