/*
 * Holds current and previous SafeZoneStatus; only the current one is publicly readable.
 */
package com.branetro.model.events

import com.branetro.app.SafeZoneStatus

class SafezoneStatusChanged(val currentStatus: SafeZoneStatus, private val previousStatus: SafeZoneStatus)
