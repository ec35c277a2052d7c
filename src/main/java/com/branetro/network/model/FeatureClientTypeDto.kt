/*
 * Two client kinds, each serialized under its own constant name.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

enum class FeatureClientTypeDto {
    @SerializedName("ZONE_MANAGER")
    ZONE_MANAGER,

    @SerializedName("CHILD_APP")
    CHILD_APP
}
