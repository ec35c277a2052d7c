/*
 * Holds the editable state of one device (name, owner and type) and turns edits into network
 * calls. setDeviceId must run first, because it looks the device up in ParentRepository and fills
 * the lateinit fields that the other members read. getDeviceOwners gathers zone members and guests
 * for the owner picker. assignToNewOwner sends an owner assignment or a plain update, depending on
 * whether the owner id differs from the stored device's.
 */
package com.branetro.ui.devices

import com.branetro.model.DeviceType
import com.branetro.model.ZoneDevice
import com.branetro.network.Result
import com.branetro.network.model.DeviceAssignmentRequestDto
import com.branetro.network.model.DeviceUpdateRequestDto
import com.branetro.repository.DeviceManager
import com.branetro.repository.ParentRepository

class DeviceEditRepository(
    private val parentRepository: ParentRepository,
    private val deviceManager: DeviceManager,
) {
    /**
     * Set only by setDeviceId; reading it before that throws UninitializedPropertyAccessException.
     */
    private lateinit var deviceId: String
    lateinit var deviceOwner: DeviceOwner
    lateinit var deviceName: String
    lateinit var deviceType: DeviceType
    /**
     * The editable fields are always set from the device. A device without an owner gets an
     * owner with an empty id and display name.
     */
    private fun setDataFromZoneDevice(device: ZoneDevice) {
        deviceName = device.name
        deviceOwner = DeviceOwner(
            device.owner?.id ?: "",
            false,
            device.owner?.displayName ?: "",
            device.isProtected,
            device.guestDevice
        )
        deviceType = device.type
    }

    fun setDeviceId(id: String) {
        // An unknown id throws at once instead of leaving the fields uninitialised.
        val device = parentRepository.findDevice(id)
            ?: throw IllegalArgumentException("DeviceEditRepository.setDeviceId must be called with a valid deviceId")
        this.deviceId = device.id
        setDataFromZoneDevice(device)

    }

    suspend fun getDeviceOwners(): List<DeviceOwner> {
        // Members are taken from the LiveData's current value, so no members are listed if it has
        // not loaded yet. All of them are marked as non-guests.
        val deviceOwners = parentRepository.liveZoneMembers.value?.map {
            DeviceOwner(
                it.id,
                it.isParent,
                it.displayName,
                false,
                false
            )
        }?.toMutableList() ?: mutableListOf()
        (parentRepository.getGuests() as? Result.Success)?.let {
            // A getGuests result that is not Success is skipped, which leaves only members. Guests
            // missing an id or a display name are dropped, and the rest are sorted by display name
            // and appended after the members.
            deviceOwners.addAll(it.value.mapNotNull {
                DeviceOwner(
                    it.id ?: return@mapNotNull null,
                    false,
                    it.name?.displayName ?: return@mapNotNull null,
                    false,
                    true
                )
            }.sortedBy { it.displayName })
        }
        return deviceOwners
    }

    fun isThisTheCurrentOwner(owner: DeviceOwner): Boolean {
        return owner.id == deviceOwner.id
    }

    fun isThisTheCurrentType(type: DeviceType): Boolean {
        return type.name == deviceType.name
    }

    suspend fun assignToNewOwner(): Result<Unit> {
        // When the owner has changed, the owner's id goes into the request's first slot for a
        // member and its second slot for a guest. Otherwise updateDevice sends only the name and
        // type.
        return if (deviceOwnerHasChanged) {
            val requestDto = if(deviceOwner.isGuest) {
                DeviceAssignmentRequestDto(
                    null,
                    deviceOwner.id,
                    deviceName,
                    deviceType.name
                )
            } else {
                DeviceAssignmentRequestDto(
                    deviceOwner.id,
                    null,
                    deviceName,
                    deviceType.name
                )
            }
            deviceManager.assignToNewOwner(deviceId, requestDto)
        } else {
            deviceManager.updateDevice(
                deviceId,
                DeviceUpdateRequestDto(
                    deviceName,
                    deviceType.name
                )
            )
        }
    }

    fun getDataHasChanged(): Boolean {
        // Returns false when the device can no longer be found, so a device that has gone counts
        // as unchanged.
        val device = parentRepository.findDevice(deviceId) ?: return false
        return device.name != deviceName
                || (device.owner?.id ?: "") != deviceOwner.id
                || device.type.name != deviceType.name
    }

    private val deviceOwnerHasChanged: Boolean
        get() {
            val device = parentRepository.findDevice(deviceId) ?: return false
            return (device.owner?.id ?: "") != deviceOwner.id
        }
}
