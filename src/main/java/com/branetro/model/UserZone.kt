package com.branetro.model

import com.branetro.network.model.CurrentUserZone
import com.google.gson.annotations.SerializedName

/**
 * A zone that the user is a member of.
 *
 * @property id The ID of the zone.
 * @property isZoneOwner Whether the user owns the zone.
 * @property isZoneAdmin Whether the user is an administrator of the zone.
 * @property reseller The zone's reseller.
 */
data class UserZone(
        @SerializedName("id") val id: String,
        @SerializedName("isZoneOwner") private val isZoneOwner: Boolean,
        @SerializedName("isZoneAdmin") private val isZoneAdmin: Boolean,
        @SerializedName("reseller") private var reseller: Reseller? = null
){
    constructor(zone: CurrentUserZone): this(zone.id, zone.zoneOwner, zone.zoneAdmin){
        // The reseller stays null when the zone has none; otherwise it comes from
        // Reseller.findForId with the zone reseller's id.
        reseller = zone.reseller?.let { Reseller.findForId(it.id) }
    }
}
