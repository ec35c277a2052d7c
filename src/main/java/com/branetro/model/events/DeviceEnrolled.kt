/*
 * Constructed with a DeviceRepository, which it keeps in a private property.
 */
package com.branetro.model.events

import com.branetro.repository.DeviceRepository

class DeviceEnrolled(private val repository : DeviceRepository)
