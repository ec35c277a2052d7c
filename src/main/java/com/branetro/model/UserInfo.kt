package com.branetro.model

import com.branetro.network.model.CurrentUser
import com.google.gson.annotations.SerializedName

/**
 * The currently authenticated user.
 *
 * @property id The user's ID.
 * @property zones A list of zones the user is a member of.
 */
class UserInfo(user: CurrentUser) {
    @SerializedName("id") val id: String = user.id
    /**
     * Each current-user zone becomes a UserZone, in the same order.
     */
    @SerializedName("zones") val zones: List<UserZone> = user.zones.map{ UserZone(it) }
}
