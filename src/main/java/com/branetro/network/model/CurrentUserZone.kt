/*
 * Holds the current user's membership in one zone as parsed by Gson: the zone id, owner and admin
 * flags, and an optional reseller.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class CurrentUserZone(
        @JvmField
        @SerializedName("id")
        val id: String,
        @SerializedName("zoneOwner")
        val zoneOwner: Boolean = false,
        @JvmField
        @SerializedName("zoneAdmin")
        val zoneAdmin: Boolean = false,
        @SerializedName("reseller")
        val reseller: ZoneReseller? = null
)
