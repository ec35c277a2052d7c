/*
 * Models the current access type, an override that defaults to null, and a group profile.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class Filtering(
    @SerializedName("currentAccessType")
    val currentAccessType: AccessTypeDto,
    @SerializedName("override")
    val override: UserRoutineOverrideDto? = null,
    @SerializedName("groupProfile")
    val groupProfile: Profile
) {
    /**
     * Profile id and name may both be null.
     */
    data class Profile(
        @SerializedName("id")
        val id: String?,
        @SerializedName("name")
        val name: String?
    )
}
