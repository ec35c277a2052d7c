/*
 * Request body for a routine override, where the secondary constructor converts minutes into a
 * duration type plus seconds.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit

data class RoutineOverrideRequest(
    @SerializedName("accessType") val accessType: String,
    @SerializedName("durationType") var durationType: String? = null,
    @SerializedName("duration") var duration: Int? = null
) {
    companion object {
        const val DURATION_REST_OF_TODAY = -1
    }

    /**
     * For example, 30 gives SECONDS and 1800, while DURATION_REST_OF_TODAY (-1) gives
     * REMAINING_DAY with a null duration.
     */
    constructor(accessType: AccessTypeDto, duration: Int) : this(
        accessType.name,
        if (duration == DURATION_REST_OF_TODAY) "REMAINING_DAY" else "SECONDS",
        if (duration == DURATION_REST_OF_TODAY) null else TimeUnit.MINUTES.toSeconds(duration.toLong()).toInt()
    )
}
