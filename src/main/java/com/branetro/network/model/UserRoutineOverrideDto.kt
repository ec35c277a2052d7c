/*
 * Routine override granting an access type between two Joda times.
 */
package com.branetro.network.model

import com.branetro.helper.Time
import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime
import java.util.concurrent.TimeUnit

data class UserRoutineOverrideDto(
        @SerializedName("id")
        val id: String,
        @SerializedName("accessType")
        val accessType: AccessTypeDto,
        @SerializedName("startTime")
        val startTime: DateTime,
        @SerializedName("endTime")
        val endTime: DateTime
) {
        /**
         * True when endTime is over 365 days past Time's current moment; a past end yields a
         * negative gap, so false.
         */
        fun isIndefinite(time: Time) = endTime.millis - time.nowDateTime().millis > TimeUnit.DAYS.toMillis(365)
}
