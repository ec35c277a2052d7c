/*
 * Turns the device list held by DeviceManager into the rows of a device screen, and exposes them
 * as LiveData together with the screen title, error and spinner state. cellsToShow maps every
 * emission of liveZoneDevices through generateCells. generateCells reads the memberId and
 * guestOnlyMode fields at that moment, so the setters take effect only from the next emission.
 * refreshDevices asks DeviceManager to fetch devices and reports only failures; the rows change
 * only through liveZoneDevices.
 */
package com.branetro.ui.devices

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import au.com.branetro.R
import com.branetro.helper.StringSupplier
import com.branetro.model.ZoneDevice
import com.branetro.network.CompletionError
import com.branetro.network.Result
import com.branetro.repository.DeviceManager
import com.branetro.repository.ParentRepository
import kotlinx.coroutines.launch

class DeviceListViewModel(
    private val deviceManager: DeviceManager,
    private val parentRepository: ParentRepository,
    private val stringSupplier: StringSupplier
): ViewModel() {

    /**
     * Null means every owner's devices are shown, grouped under owner headings; a value keeps only
     * that owner's devices and drops the headings.
     */
    private var memberId: String? = null
    private var guestOnlyMode = false

    val cellsToShow: LiveData<List<DeviceCellType>> =
        Transformations.map(deviceManager.liveZoneDevices) {
            // Copied to a local so that the null check and the filter see the same value.
            val memberFilterId = memberId
            if (memberFilterId != null) {
                generateCells(it.filter { it.owner?.id == memberFilterId })
            } else {
                generateCells(it)
            }
        }

    val screenTitle = MutableLiveData<String>()
    val showError = MutableLiveData<CompletionError>()
    val loadingSpinner = MutableLiveData<Boolean>()

    fun setMemberFilterId(memberId: String?) {
        this.memberId = memberId
        if (memberId != null) {
            // An unknown member id leaves the title as it was.
            parentRepository.findMember(memberId)?.let {
                screenTitle.value = it.displayName
            }
        } else {
            screenTitle.value = stringSupplier.getString(R.string.devices)
        }
    }

    @Suppress("CheckResult")
    fun refreshDevices() {
        loadingSpinner.value = true

        // Only an error result is surfaced, and the finally block turns the spinner off even if
        // the call throws or the coroutine is cancelled.
        viewModelScope.launch {
            try {
                (deviceManager.retrieveZoneDevices() as? Result.Error)?.let {
                    showError.value = it.error
                }
            } finally {
                loadingSpinner.value = false
            }
        }
    }

    private fun generateCells(devices: List<ZoneDevice>): List<DeviceCellType> {
        // sortedBy is stable, so the second sort groups devices by owner name and keeps name order
        // inside each group; devices with no owner sort first.
        val sortedDevices = devices.sortedBy { it.name }.sortedBy { it.owner?.displayName }

        val guestDevices = sortedDevices.filter { it.guestDevice }
        val relevantSortedDevices = if (guestOnlyMode) {
            guestDevices
        } else {
            sortedDevices.filter { it.guestDevice == false }
        }

        val generatedCells = mutableListOf<DeviceCellType>()

        var currentOwnerName = ""
        for (device in relevantSortedDevices) {
            // With owners A, A, B this gives header A, a device without margin, a device with
            // margin, header B, then a device without margin; devices with no owner never start a
            // heading.
            val showMemberHeading = memberId == null

            // A new owner heading is added whenever the owner changes; the first device below it has no bottom margin
            val bottomMargin = if (showMemberHeading && device.owner != null && device.owner?.displayName != currentOwnerName) {
                currentOwnerName = device.owner?.displayName ?: ""
                generatedCells.add(DeviceCellType.HeaderWithStringTitle(currentOwnerName))
                false
            } else {
                true
            }

            val deviceProtectionStatus = when {
                device.isProtected -> DeviceStatus.MONITORED
                device.isProtectableByManagedApp() -> DeviceStatus.NOT_MONITORED
                else -> DeviceStatus.HIDDEN
            }

            generatedCells += deviceProtectionStatus.run {
                DeviceCellType.Device(device.name, device.type.getIcon(), this, bottomMargin, device)
            }
        }

        // Outside guest-only mode, all guest devices collapse into one summary row: three give the
        // plural text with 3 and the multiple-device icon, while one gives the singular text and
        // the phone icon.
        if(!guestOnlyMode && guestDevices.isNotEmpty()) {
            generatedCells += DeviceCellType.Header(R.string.guest)
            val guestDeviceCount = guestDevices.size
            val deviceName = if (guestDeviceCount > 1) {
                stringSupplier.getString(R.string.number_device_plural, guestDeviceCount)
            } else {
                stringSupplier.getString(R.string.number_device_singular)
            }
            val deviceIconResId = if (guestDeviceCount > 1) {
                R.drawable.device_multiple
            } else {
                R.drawable.circle_icon_device_phone
            }
            generatedCells += DeviceCellType.GuestDevice(deviceName, deviceIconResId)
        }

        // Reached when the filters leave nothing, for example guest-only mode with no guest
        // devices.
        if (generatedCells.isEmpty()) {
            generatedCells += DeviceCellType.NoDevices()
        }

        return generatedCells
    }

    fun clearError() {
        // Returning early avoids posting a second null to observers.
        showError.value ?: return
        showError.value = null
    }

    fun setGuestOnlyMode(visible: Boolean) {
        guestOnlyMode = visible
        // Turning the mode off leaves the title unchanged.
        if (visible) {
            screenTitle.value = stringSupplier.getString(R.string.guest_devices)
        }
    }

    enum class DeviceStatus {
        NOT_MONITORED,
        MONITORED,
        HIDDEN
    }
}
