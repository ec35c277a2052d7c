/*
 * Formats the time of day on a 12-hour clock, such as 2:05 PM.
 */
package com.branetro.helper

import org.joda.time.DateTime

fun DateTime.formatToLocalTimeString(): String = this.toLocalTime().toString("h:mm a")
