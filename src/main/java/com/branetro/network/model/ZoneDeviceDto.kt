/*
 * Gson-mapped summary of one device in a zone, with identifiers, owner and guest references, and
 * service and guest flags.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class ZoneDeviceDto(
    @SerializedName("id")
    val id: String,
    @SerializedName("mac")
    val mac: String?,
    @SerializedName("uuid")
    val uuid: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("owner")
    val owner: UserIdNameDto?,
    @SerializedName("guest")
    val guest: UserIdNameDto?,
    @SerializedName("type")
    val type: String?,
    @SerializedName("hasService")
    val hasService: Boolean = false,
    @SerializedName("guestDevice")
    val guestDevice: Boolean = false
)
