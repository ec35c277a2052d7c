/*
 * Splits a remaining duration into hours, minutes and seconds and renders it for the control bar:
 * as an end clock time when at least an hour remains, otherwise as a minutes:seconds countdown.
 */
package com.branetro.view.controlbar

import com.branetro.helper.Time
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

internal class TimeLeft(
    private val time: Time,
    val hours: Int,
    private val minutes: Int,
    val seconds: Int
) {
    /**
     * For example, 3725 seconds splits into 1 h, 2 min and 5 s.
     */
    constructor(time: Time, seconds: Int) : this(time, seconds / 3600, seconds % 3600 / 60, seconds % 60)

    override fun toString(): String {
        return if (hours > 0) {
            // Adds the remainder to the current time, so with 1h 30m left at 14:00 this prints the
            // locale's short form of 15:30.
            val endTime = DateTime(time.now()).plusHours(hours).plusMinutes(minutes).plusSeconds(seconds)
            endTime.toString(DateTimeFormat.shortTime())
        } else {
            "$minutes:" + seconds.toString().padStart(2, '0')
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as TimeLeft

        if (time != other.time) return false
        if (hours != other.hours) return false
        if (minutes != other.minutes) return false
        if (seconds != other.seconds) return false

        return true
    }

    override fun hashCode(): Int {
        var result = time.hashCode()
        result = 31 * result + hours
        result = 31 * result + minutes
        result = 31 * result + seconds
        return result
    }
}
