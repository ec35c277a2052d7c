/*
 * Lists the statuses a notification can have, and Gson maps each one to an identical upper-case
 * JSON string.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

enum class NotificationStatusDto {
    @SerializedName("CURRENT")
    CURRENT,

    @SerializedName("ACTIONED")
    ACTIONED,

    @SerializedName("IGNORED")
    IGNORED,

    @SerializedName("EXPIRED")
    EXPIRED,
}
