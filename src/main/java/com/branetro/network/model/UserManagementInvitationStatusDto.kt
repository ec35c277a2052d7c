/*
 * States an invitation can take, matched to JSON strings through Gson SerializedName.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

enum class UserManagementInvitationStatusDto {
    @SerializedName("OPEN")
    OPEN,
    @SerializedName("WITHDRAWN")
    WITHDRAWN,
    @SerializedName("ACCEPTED")
    ACCEPTED,
    @SerializedName("REJECTED")
    REJECTED,
}
