/*
 * Supplies the current time in several forms and formats the hours and minutes left until an end
 * time.
 */
package com.branetro.helper

import java.util.Locale

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalTime
import org.joda.time.Period
import org.joda.time.PeriodType

class Time {

    fun now(): Long = System.currentTimeMillis()

    fun nowLocalTime(): LocalTime {
        return LocalTime()
    }

    fun nowDateTime(): DateTime =
        DateTime()

    /**
     * Returns H:MM, rounding leftover seconds up: 10:00:00 to 11:59:30 gives 1h59m30s, so minutes
     * become 60 and carry to 2:00; an end not after now gives 0:00.
     */
    fun getTimeLeft(endTime: DateTime): String {
        val now: DateTime = nowDateTime()
        var hoursLeft = 0
        var minutesLeft = 0

        if (endTime.isAfter(now)) {
            val interval = Period(now, endTime, PeriodType.dayTime())
            // The dayTime type has no months or years, so whole days convert straight to hours.
            hoursLeft = interval.hours + interval.days * 24
            minutesLeft = interval.minutes + if (interval.seconds > 0) 1 else 0
            /* Carry a full hour of rounded-up minutes over into the hours */
            if (minutesLeft >= 60) {
                hoursLeft++
                minutesLeft = 0
            }

        }

        return String.format(Locale.ENGLISH, "%d:%02d", hoursLeft, minutesLeft)
    }

    fun getTimeZone(): DateTimeZone  = DateTimeZone.getDefault()

}
