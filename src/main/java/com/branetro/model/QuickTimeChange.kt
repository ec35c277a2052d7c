/*
 * Records an access type applied over a time window. The Joda DateTime start and end are exposed
 * as plain Java fields through @JvmField, and equality and hashing cover all three values.
 */
package com.branetro.model

import com.branetro.network.model.AccessTypeDto
import org.joda.time.DateTime

class QuickTimeChange(
    @JvmField val accessType: AccessTypeDto,
    @JvmField val startTime: DateTime,
    @JvmField val endTime: DateTime
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QuickTimeChange) return false

        if (accessType != other.accessType) return false
        // Joda's DateTime equality also compares chronology and time zone, so the same instant
        // held in two different zones is not equal.
        if (startTime != other.startTime) return false
        if (endTime != other.endTime) return false

        return true
    }

    override fun hashCode(): Int {
        var result = accessType.hashCode()
        result = 31 * result + startTime.hashCode()
        result = 31 * result + endTime.hashCode()
        return result
    }

    override fun toString(): String {
        return "QuickTimeChange(accessType=$accessType, startTime=$startTime, endTime=$endTime)"
    }
}
