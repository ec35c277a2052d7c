/*
 * A user id with its zone list; @JvmField exposes zones to Java as a plain field.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class CurrentUser(
    @SerializedName("id")
    val id: String,
    @JvmField
    @SerializedName("zones")
    val zones: List<CurrentUserZone> = emptyList(),
)
