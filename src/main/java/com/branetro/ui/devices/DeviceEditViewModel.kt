/*
 * Drives the device edit screen through a DeviceEditRepository shared with the type picker.
 * setDeviceId points the repository at a device and builds the cells: a header, a name field, an
 * owner button and a device-type row. Edits reach the repository through nameTextChanged and the
 * type picker, and refreshData rebuilds the cells from it. doneClicked saves only when the
 * repository reports a change, and raises showPleaseWait while assignToNewOwner runs.
 */
package com.branetro.ui.devices

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import au.com.branetro.R
import com.branetro.analytics.EventLogger
import com.branetro.helper.StringSupplier

class DeviceEditViewModel(
    private val eventLogger: EventLogger,
    private val deviceEditRepository: DeviceEditRepository,
    private val stringSupplier: StringSupplier,
) : ViewModel() {

    val cellsToShow = MutableLiveData<List<DeviceCellType>>()
    val showPleaseWait = MutableLiveData<Boolean>()

    /**
     * The repository needs the id before cells can be built, because every cell value is read from
     * it.
     */
    fun setDeviceId(deviceId: String) {
        deviceEditRepository.setDeviceId(deviceId)
        refreshData()
    }

    fun refreshData() {
        generateCells()
    }

    /**
     * showPleaseWait is set with value, which LiveData allows only on the main thread, so this
     * coroutine must run there. When nothing has changed, it returns without calling the
     * repository.
     */
    suspend fun doneClicked() {
        if (deviceEditRepository.getDataHasChanged()) {
            showPleaseWait.value = true
            deviceEditRepository.assignToNewOwner()
            showPleaseWait.value = false
        }
    }

    /**
     * The cells are rebuilt from the repository's current values every time, so edits made
     * elsewhere show up after a refresh.
     */
    private fun generateCells() {
            val selectedOwner = deviceEditRepository.deviceOwner
            cellsToShow.value = mutableListOf<DeviceCellType>().also {

                // header
                it.add(DeviceCellType.Header(R.string.info))

                // name
                it.add(DeviceCellType.EditEntry(R.string.device_name, deviceEditRepository.deviceName))

                // owner
                it.add(DeviceCellType.Button(R.string.owner, selectedOwner.displayName, DeviceClickId.DEVICE_EDIT_OWNER))

                // device type
                if (!deviceEditRepository.deviceOwner.isProtected) {
                    it.add(DeviceCellType.Button(
                        R.string.device_type,
                        stringSupplier.getString(deviceEditRepository.deviceType.getStringId()),
                        if (deviceEditRepository.deviceOwner.isProtected) DeviceClickId.DEVICE_EDIT_TYPE_PROTECTED else DeviceClickId.DEVICE_EDIT_TYPE
                    ))
                } else {
                    it.add(DeviceCellType.ButtonDisabled(
                        R.string.device_type,
                        stringSupplier.getString(deviceEditRepository.deviceType.getStringId()),
                        stringSupplier.getString(R.string.device_type_change_blocked),
                        R.drawable.ic_info_blue
                    ))
                }
            }
    }

    fun nameTextChanged(s: CharSequence?) {
        // Kotlin's nullable toString turns a null s into the text "null".
        deviceEditRepository.deviceName = s.toString()
    }

    fun logClickEvent(clickId: DeviceClickId) {
        eventLogger.sendClickEvent(clickId.eventName)
    }

    /**
     * This is the same check doneClicked uses to decide whether to save.
     */
    fun getDataHasChanged(): Boolean = deviceEditRepository.getDataHasChanged()
}
