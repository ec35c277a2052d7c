/*
 * Two duration kinds, each bound to an identically spelled JSON string.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

enum class DurationType {
    @SerializedName("SECONDS")
    SECONDS,

    @SerializedName("REMAINING_DAY")
    REMAINING_DAY
}
