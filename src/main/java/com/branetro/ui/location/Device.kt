/*
 * Device as shown on the map, with equality and hash code based on the id alone, so a refreshed
 * Device with a new name still matches its old map key.
 */
package com.branetro.ui.location

import com.branetro.model.DeviceType

class Device(val id: String, val name: String, val ownerName: String, val ownerId: String, val type: DeviceType, val isTracked: Boolean) {
    override fun equals(other: Any?): Boolean {
        if (other !is Device) {
            return false
        }
        return this.id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return "Device(id=$id, name=$name, ownerName=$ownerName, ownerId=$ownerId, type=$type, isTracked=$isTracked)"
    }
}
