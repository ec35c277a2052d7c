/*
 * Gson wrapper that carries a batch of location events under "locations".
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

/**
 * The default leaves locations as an empty list when none is supplied.
 */
data class LocationEventsDto(

        @SerializedName("locations")
        var locations: List<LocationEventDto> = emptyList()
)
