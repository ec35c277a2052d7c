/*
 * Gson-mapped member, admin and owner flags, plus a mutable pin that defaults to null.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

class ZoneUserAuthorityDto(
    @SerializedName("member") val member: Boolean,
    @SerializedName("admin") val admin: Boolean,
    @SerializedName("owner") val owner: Boolean,
    @SerializedName("pin") var pin: String? = null
)
