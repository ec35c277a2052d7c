/*
 * A member's Gson-mapped name. getDisplayName trims the joined pair, so an empty part leaves no
 * stray space.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class MemberNameDto(
    @SerializedName("firstName") val firstName: String,
    @SerializedName("lastName") val lastName: String
) : Serializable {

    fun getDisplayName(): String = "$firstName $lastName".trim()
}
