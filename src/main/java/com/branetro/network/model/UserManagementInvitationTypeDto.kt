/*
 * Invitation kinds, parsed by Gson from identically named JSON strings.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

enum class UserManagementInvitationTypeDto {
    @SerializedName("SHARED")
    SHARED,

    @SerializedName("OWNERSHIP")
    OWNERSHIP,
}
