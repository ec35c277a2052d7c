/*
 * Wraps the device list for JSON storage under the "devices" key, starting empty.
 */
package com.branetro.repository.persistence.model

import com.branetro.model.ZoneDevice
import com.google.gson.annotations.SerializedName

data class PersistedDevices(
    @SerializedName("devices") val devices: MutableList<ZoneDevice> = mutableListOf()
)
