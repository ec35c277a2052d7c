/*
 * Builds the cell list for a device detail screen from the device manager's live list of zone
 * devices, keyed by the id passed to setDevice. Each emission of that list finds the matching
 * device, caches it, pushes its name and edit-button flag into their LiveData, and rebuilds the
 * cells. setDevice must run before refreshData, which throws without an id. The remove,
 * remove-protection and end-borrow actions raise showPleaseWait around the manager call and return
 * null when there is no id or cached device.
 */
package com.branetro.ui.devices

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import au.com.branetro.R

import com.branetro.analytics.EventLogger
import com.branetro.helper.StringSupplier
import com.branetro.model.ZoneDevice
import com.branetro.network.Result
import com.branetro.repository.DeviceManager

import java.text.SimpleDateFormat

import kotlinx.coroutines.launch

class DeviceDetailViewModel(
    private val deviceManager: DeviceManager,
    private val stringSupplier: StringSupplier,
    private val eventLogger: EventLogger
) : ViewModel() {
    /**
     * Only setDevice writes this; while it is null or matches no device, cellsToShow emits an
     * empty list.
     */
    var zoneDeviceId: String? = null
        private set
    /**
     * Cached from the latest matching emission and read by device, removeDeviceProtection and
     * endBorrowing; stays null until cellsToShow has emitted a match while observed.
     */
    private var selectedDevice: ZoneDevice? = null

    /**
     * The lambda writes screenTitle and showEditButton, which are declared below; this works
     * because the mapping runs only when the LiveData is observed, after construction.
     */
    val cellsToShow: LiveData<List<DeviceCellType>> =
        Transformations.map(deviceManager.liveZoneDevices) { devices ->
            val zoneDevice = devices.firstOrNull { it.id == zoneDeviceId } ?: return@map emptyList()
            selectedDevice = zoneDevice
            screenTitle.value = zoneDevice.name
            // A null primaryZone shows the edit button too; only an explicit false hides it.
            showEditButton.value = (zoneDevice.primaryZone != false)
            generateCells(zoneDevice)
        }

    val screenTitle = MutableLiveData<String>()
    val showPleaseWait = MutableLiveData<Boolean?>()
    val loadingSpinner = MutableLiveData<Boolean?>()
    val showEditButton = MutableLiveData<Boolean>()

    fun setDevice(zoneDevice: ZoneDevice) {
        zoneDeviceId = zoneDevice.id
        refreshData()
    }

    fun refreshData() {
        val id = zoneDeviceId
            ?: throw IllegalArgumentException("DeviceDetailViewModel needs a valid zoneDeviceId call setDevice()")
        // The finally block clears the spinner even when retrieval throws or the coroutine is
        // cancelled.
        viewModelScope.launch {
            try {
                loadingSpinner.value = true
                deviceManager.retrieveZoneDeviceDetails(id)
            } finally {
                loadingSpinner.value = false
            }
        }
    }

    fun logClickEvent(clickId: DeviceClickId) {
        eventLogger.sendClickEvent(clickId.eventName)
    }

    suspend fun removeDeviceProtection(): Result<Unit>? {
        // Null means no device has been matched yet, and the please-wait flag is left untouched.
        val zoneDevice = device ?: return null
        showPleaseWait.value = true
        return try {
            deviceManager.removeDeviceProtection(zoneDevice)
        } finally {
            showPleaseWait.value = false
        }
    }

    /**
     * Returns nothing for an ownerless device; otherwise it builds an optional protection banner,
     * the Info section, then the Options section, with action rows that depend on guest and
     * protection state.
     */
    private fun generateCells(device: ZoneDevice): List<DeviceCellType> {
        if (device.owner == null) return emptyList()
        val cellList = mutableListOf<DeviceCellType>()
        if (device.isProtectableByManagedApp()) {
            if (device.isProtected) {
                val bannerTitle = stringSupplier.getString(
                    R.string.monitored_by,
                    "Sample Guard App"
                )
                cellList.add(
                    DeviceCellType.Banner(
                        bannerTitle,
                        R.drawable.circle_icon_protected_tick
                    )
                )
            } else {
                val bannerTitle = stringSupplier.getString(R.string.device_not_monitored)
                val bannerSubTitle = stringSupplier.getString(
                    R.string.settings_activate_protection_description,
                    "Sample Guard App"
                )
                cellList.add(
                    DeviceCellType.BannerWarning(
                        bannerTitle,
                        bannerSubTitle,
                        R.drawable.warning_icon
                    )
                )
            }
        }
        cellList.add(DeviceCellType.Header(R.string.info))
        val activeBorrow = device.borrow
        if (activeBorrow != null) {
            // Formats only the time of day of the borrow end, in the default locale's short style.
            val timeStr = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)
                .format(activeBorrow.borrowEndTime.toDate())
            val str = stringSupplier.getString(
                R.string.borrowed_by_until,
                activeBorrow.user.firstName,
                timeStr
            )
            cellList.add(DeviceCellType.BorrowInfo(str, device.owner?.displayName ?: ""))
        }
        val title1 = device.name
        // With no borrow the name entry directly follows the Info header and gets false; with a
        // borrow it follows BorrowInfo and gets true.
        val showDivider = getShowDivider(cellList)
        cellList.add(DeviceCellType.Entry(R.string.device_name, title1, showDivider))
        val str = device.owner?.displayName ?: ""
        cellList.add(DeviceCellType.Entry(R.string.owner, str, getShowDivider(cellList)))
        val title3 = stringSupplier.getString(device.type.getStringId())
        cellList.add(DeviceCellType.Entry(R.string.device_type, title3, getShowDivider(cellList)))
        if (device.guestDevice) {
            // A guest device without a MAC shows the localized unknown text.
            val mac = device.mac ?: stringSupplier.getString(R.string.unknown)
            cellList.add(DeviceCellType.Entry(R.string.mac_address, mac, getShowDivider(cellList)))
        }
        cellList.add(DeviceCellType.Header(R.string.options))
        // Guest devices skip troubleshooting, so their first action row follows the Options header
        // and draws no divider.
        if (!device.guestDevice) {
            cellList.add(DeviceCellType.TroubleShooting(getShowDivider(cellList), device))
        }
        if (device.isProtected) {
            val title = stringSupplier.getString(R.string.deactivate)
            val desc = device.name
            cellList.add(
                DeviceCellType.RedButton(
                    title,
                    desc,
                    getShowDivider(cellList),
                    DeviceClickId.DEACTIVATE_PROTECTION
                )
            )
        }
        // Activation is offered only while protectable and unprotected; a protected device gets
        // the deactivate button above instead.
        if (device.isProtectableByManagedApp() && !device.isProtected) {
            val description = stringSupplier.getString(
                R.string.settings_activate_protection_description,
                "Sample Guard App"
            )
            cellList.add(
                DeviceCellType.ButtonWithIcon(
                    R.string.settings_activate_monitoring,
                    description,
                    R.drawable.circle_icon_info_shield,
                    getShowDivider(cellList),
                    DeviceClickId.ACTIVATE_PROTECTION
                )
            )
        }
        // Removal is offered only for unprotected devices, so protection must be removed first.
        if (!device.isProtected) {
            cellList.add(
                DeviceCellType.ButtonWithIcon(
                    R.string.settings_remove_device,
                    null,
                    R.drawable.circle_icon_cross,
                    getShowDivider(cellList),
                    DeviceClickId.REMOVE_DEVICE,
                    device.name
                )
            )
        }
        return cellList
    }

    val device: ZoneDevice?
        get() = selectedDevice

    suspend fun removeDevice(): Result<Unit>? {
        // Uses the id rather than the cached device, so removal works even before the list has
        // emitted a match.
        val id = zoneDeviceId ?: return null
        showPleaseWait.value = true
        return try {
            deviceManager.removeDevice(id)
        } finally {
            showPleaseWait.value = false
        }
    }

    suspend fun endBorrowing(): Result<Unit>? {
        val device = selectedDevice
        if (device == null) {
            return null
        } else {
            showPleaseWait.value = true
            return try {
                deviceManager.endBorrow(device)
            } finally {
                showPleaseWait.value = false
            }
        }
    }

    /**
     * Every caller adds a header before calling, so last() never sees an empty list; a row
     * directly under a header gets no divider.
     */
    private fun getShowDivider(cellList: List<DeviceCellType>): Boolean {
        return cellList.last() !is DeviceCellType.Header
    }
}
