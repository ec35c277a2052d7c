/*
 * Keeps the locally cached device list and member records in step with device operations done on
 * the server. Each suspend method first calls the API, proxy or repository. Only when that call
 * succeeds does it edit the lists held by the repository model and then ask the repository to
 * persist members and/or devices. On failure it returns a Result.Error and leaves the cache
 * untouched. After a fetch, the cached devices are re-sorted by name.
 */
package com.branetro.repository

import androidx.lifecycle.LiveData
import au.com.branetro.R
import com.branetro.app.App
import com.branetro.helper.logger.Logger
import com.branetro.model.ZoneDevice
import com.branetro.network.CompletionError
import com.branetro.network.Result
import com.branetro.network.model.DeviceAssignmentRequestDto
import com.branetro.network.model.DeviceUpdateRequestDto
import kotlinx.coroutines.delay

class DeviceManager internal constructor(private val repository: ParentRepository) {

    private val log = Logger.get()
    /**
     * A getter, so each access reads repository.model again instead of holding one captured
     * instance.
     */
    private val model get() = repository.model
    val liveZoneDevices: LiveData<List<ZoneDevice>> = repository.liveZoneDevices
    private val persistedDevices get() = model.persistedDevices

    /**
     * The server error is not passed on; any failure becomes a fixed, localized "error deleting
     * device" title with a network error message.
     */
    suspend fun removeDevice(deviceId: String): Result<Unit> {
        return when (val r = repository.api.disownDevice(deviceId)) {
            is Result.Success -> {
                var anyChanges = false
                // anyChanges records whether any member or device entry was actually altered, so
                // nothing is persisted when the device was not cached at all.
                model.persistedMembers.members.forEach { member ->
                    val didRemove = member.removeDevice(deviceId)
                    if (didRemove) anyChanges = true
                }

                // An explicit iterator allows removal during the scan; removing inside a forEach
                // over a standard mutable list would throw ConcurrentModificationException. Every
                // entry with a matching id is removed, including duplicates.
                val deviceIterator = model.persistedDevices.devices.iterator()
                while (deviceIterator.hasNext()) {
                    val device = deviceIterator.next()
                    if (device.id == deviceId) {
                        anyChanges = true
                        deviceIterator.remove()
                    }
                }

                if (anyChanges) {
                    // Both lists are persisted together, even if only one of them changed.
                    repository.persistMembers()
                    repository.persistDevices()
                }

                Result.Success(Unit)
            }
            is Result.Error -> Result.Error(CompletionError(
                title = repository.context.getString(R.string.error_deleting_device),
                message = repository.context.getString(R.string.network_error)
            ))
        }
    }

    suspend fun retrieveZoneDevices(): Result<Unit> {
        log.d("DeviceManager", "retrieve members for zone id: ${repository.zoneId}")
        return when (val result = repository.proxy.getZoneDevices(repository.zoneId)) {
            is Result.Success -> {
                val devices = persistedDevices.devices

                // Clearing before adding makes the cache mirror the response exactly. An empty
                // response leaves an empty list, which is still persisted.
                devices.clear()
                val mapped = result.value.devices.map { dto -> ZoneDevice.fromZoneDeviceDto(dto) }
                devices.addAll(mapped)

                if (devices.size > 1) {
                    devices.sortBy { it.name }
                }

                repository.persistDevices()
                Result.Success(Unit)
            }

            is Result.Error -> Result.Error(result.error)
        }
    }

    /**
     * Upserts a single device: it drops any cached entries with the same id, appends the fresh
     * one, then re-sorts. For example, cached [A, C] plus details for B gives [A, C, B], which
     * sorts to [A, B, C].
     */
    suspend fun retrieveZoneDeviceDetails(deviceId: String): Result<Unit> {
        log.d("DeviceManager", "retrieve zone device details for zone id: $deviceId")
        return when (val result = repository.proxy.getZoneDeviceDetails(repository.zoneId, deviceId)) {
            is Result.Success -> {
                val device = ZoneDevice.fromZoneDeviceDetailsDto(result.value)
                val devices = persistedDevices.devices
                devices.removeAll { it.id == device.id }
                devices.add(device)

                if (devices.size > 1) {
                    devices.sortBy { it.name }
                }

                repository.persistDevices()
                Result.Success(Unit)
            }

            is Result.Error -> Result.Error(result.error)
        }
    }

    /**
     * Devices are persisted unconditionally, but members only when at least one member dropped the
     * protection.
     */
    suspend fun removeDeviceProtection(device: ZoneDevice): Result<Unit> {
        return when (val result = repository.removeMobileZone(device.id)) {
            is Result.Success -> {
                var anyChanges = false
                model.persistedMembers.members.forEach { member ->
                    val didRemove = member.removeDeviceProtection(device.id)
                    if (didRemove) anyChanges = true
                }

                if (anyChanges) {
                    repository.persistMembers()
                }

                persistedDevices.devices.firstOrNull { it.id == device.id }?.let {
                    it.isProtected = false
                }

                repository.persistDevices()
                // This also updates the caller's object, which may not be the same instance as the
                // cached entry.
                device.isProtected = false
                Result.Success(Unit)
            }

            is Result.Error -> Result.Error(CompletionError(
                title = repository.context.getString(R.string.error_removing_managed_app, "Guardian Link App"),
                message = repository.context.getString(R.string.network_error)
            ))
        }
    }

    suspend fun endBorrow(device: ZoneDevice): Result<Unit> {
        // Success is returned even if the device is absent from the cache. On failure, a generic
        // error built from App.get() replaces the repository's own error.
        val result = repository.endDeviceBorrow(deviceId = device.id)
        if (result.isSuccess) {
            persistedDevices.devices.firstOrNull { it.id == device.id }?.let {
                it.borrow = null
            }
            repository.persistDevices()
            return Result.Success(Unit)
        }
        return Result.error(App.get())
    }

    /**
     * Copies only name and type from the server response into the cached entry.
     */
    suspend fun updateDevice(deviceId: String, device: DeviceUpdateRequestDto): Result<Unit> {
        val result = repository.api.updateDeviceDetails(deviceId = deviceId, request = device)
        if (result.isSuccess) {
            // Update local cache for devices:
            val dto = result.asValue()
            persistedDevices.devices.firstOrNull { it.id == deviceId }?.let {
                it.name = dto.name
                it.type = dto.type
            } ?: return Result.Error(CompletionError(title = null, message = "Internal Error"))
            repository.persistDevices()
            return Result.Success(Unit)
        }
        return Result.error(App.get())
    }

    suspend fun assignToNewOwner(deviceId: String, assignment: DeviceAssignmentRequestDto): Result<Unit> {
        val result = repository.assignNewConnectedDevice(zoneId = repository.zoneId, deviceId = deviceId, assignment = assignment)
        if (result.isSuccess) {
            // Wait 1.5 seconds, then trigger a refresh of the device details:
            delay(1500)
            return retrieveZoneDeviceDetails(deviceId = deviceId)
        }
        return Result.error(App.get())
    }
}
