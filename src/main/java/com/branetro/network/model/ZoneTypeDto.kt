/*
 * Four zone kinds, each serialized by Gson under its own constant name.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

enum class ZoneTypeDto {
    @SerializedName("FAMILY")
    FAMILY,
    @SerializedName("BOARDING")
    BOARDING,
    @SerializedName("SCP")
    SCP,
    @SerializedName("CE")
    CE
}
