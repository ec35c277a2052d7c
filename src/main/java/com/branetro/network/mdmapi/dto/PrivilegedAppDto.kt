/*
 * Gson-mapped entry for a privileged app, with a required id and an optional name and icon string.
 */
package com.branetro.network.mdmapi.dto

import com.google.gson.annotations.SerializedName

data class PrivilegedAppDto(
    @SerializedName("id")
    val id: String,

    @SerializedName("name")
    val name: String?,

    @SerializedName("icon")
    val icon: String?,
)
