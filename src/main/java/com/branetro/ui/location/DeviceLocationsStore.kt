/*
 * Keeps each device's location history in memory, merged from server responses and sorted by time,
 * and answers last-seen and per-day queries for the map managers. Devices are keyed by id alone
 * because of Device's equality.
 */
package com.branetro.ui.location

import com.branetro.model.DeviceType
import com.branetro.network.model.DeviceLocationsDto
import com.google.android.gms.maps.model.LatLng
import org.joda.time.Instant

class DeviceLocationsStore {

    private val data = mutableMapOf<Device, List<Location>>()

    val devices: Set<Device>
        get() = data.keys

    fun findDevice(id: String): Device? = data.keys.find { it.id == id }

    fun lastSeen(): Map<Device, Location?> = data.mapValues { it.value.lastOrNull() }

    fun lastSeen(device: Device): Location? = data[device]?.lastOrNull()

    /**
     * Keeps points strictly between local midnight N days ago and the last millisecond of that
     * day; for example, daysFromToday 1 gives yesterday.
     */
    fun historyForDay(device: Device, daysFromToday: Int): List<Location> {
        val dayStart = Instant.now().toDateTime().minusDays(daysFromToday).withTimeAtStartOfDay()
        val dayEnd = dayStart.plusDays(1).minusMillis(1)
        return data[device]?.filter { it.instant.isAfter(dayStart) && it.instant.isBefore(dayEnd) } ?: listOf()
    }

    fun update(deviceLocations: List<DeviceLocationsDto>) {
        for (dto in deviceLocations) {
            val ownerName = "%s %s".format(dto.owner.name?.firstName ?: "", dto.owner.name?.lastName ?: "")
            val newDevice = Device(dto.id, dto.name, ownerName, dto.owner.id, DeviceType.fromString(dto.type), dto.locationTracked)
            // Merging through a set drops points equal in position, accuracy and time. The entry
            // is removed before it is reinserted because put with an equal key keeps the old
            // Device object; removal is what replaces the name, owner and tracking state.
            val history = data[newDevice]?.toMutableSet() ?: mutableSetOf()
            history += dto.locations?.map { Location(LatLng(it.lat, it.lon), it.accuracy, it.time.toInstant()) } ?: listOf()
            data.remove(newDevice)
            data[newDevice] = history.sortedBy { it.instant }
        }
    }

    fun clear() {
        data.clear()
    }
}
