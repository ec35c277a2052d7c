/*
 * Gson-mapped body that assigns a Boolean flag to each access type.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class MobileZoneFilteringRequestDto(
        @SerializedName("accessTypes")
        val accessTypes: Map<AccessTypeDto, Boolean>
)
