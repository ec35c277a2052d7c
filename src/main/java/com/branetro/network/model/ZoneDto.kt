/*
 * Gson-mapped zone with id, name, type and flags; Serializable so it can pass through Java
 * serialization.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ZoneDto(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("type")
    val type: ZoneTypeDto,
    @SerializedName("primary")
    val primary: Boolean = false,
    @SerializedName("current")
    val current: Boolean = false,
    @SerializedName("registrationState")
    val registrationState: String = "COMPLETE"
) : Serializable
