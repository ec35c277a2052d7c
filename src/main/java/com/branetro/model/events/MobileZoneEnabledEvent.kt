/*
 * Data class pairing an enabled flag with a Long end time.
 */
package com.branetro.model.events

data class MobileZoneEnabledEvent(val enabled: Boolean, val endTime: Long)
