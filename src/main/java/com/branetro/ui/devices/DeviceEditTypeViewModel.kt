/*
 * Offers every DeviceType as a selectable cell. A cell is marked selected when the shared
 * DeviceEditRepository says that type is current. The list is built only once, in init. A
 * selection is written straight to the repository and never rebuilds cellsToShow.
 */
package com.branetro.ui.devices

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.branetro.analytics.EventLogger
import com.branetro.model.DeviceType

class DeviceEditTypeViewModel(
    private val eventLogger: EventLogger,
    private val deviceEditRepository: DeviceEditRepository,
) : ViewModel() {

    enum class ClickId(val eventName: String) {
        TYPE_CLICKED("user_action_device_type_selected"),
    }

    val cellsToShow = MutableLiveData<List<DeviceCellType>>()

    init {
        // Rows follow the declaration order of the DeviceType enum.
        cellsToShow.value = generateCells(DeviceType.values().toList())
    }

    private fun generateCells(
        list: List<DeviceType>,
    ): List<DeviceCellType> = mutableListOf<DeviceCellType>().also {
            list.forEach { deviceType ->
                it.add(
                    DeviceCellType.DeviceTypeSelector(
                        deviceType,
                        deviceEditRepository.isThisTheCurrentType(deviceType)
                    )
                )
            }
        }

    fun typeClicked(deviceType: DeviceType) {
        eventLogger.sendClickEvent(ClickId.TYPE_CLICKED.eventName)
        // The type is stored in the repository, where DeviceEditViewModel reads it when it
        // rebuilds its cells.
        deviceEditRepository.deviceType = deviceType
    }
}
